/*
 * Runs each OkHttp request over a Cronet HttpURLConnection and rebuilds an OkHttp Response from
 * it. When the engine is still null, or any exception is thrown, the request goes down the normal
 * OkHttp chain instead. A Cronet success returns without calling chain.proceed, so interceptors
 * after this one and OkHttp's own network layer do not run for that request.
 */
package guru.core.analytics.data.api.cronet

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Sends the request through the Cronet engine once CronetHelper has built it; through OkHttp
 * before that, or when Cronet fails.
 */
class CastboxCronetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The engine is read once per request, so a request that starts before CronetHelper.init
        // finishes uses OkHttp.
        val engine = CronetHelper.engine ?: return chain.proceed(request)
        return try {
            val connection = engine.openConnection(URL(request.url.toString())) as HttpURLConnection
            connection.requestMethod = request.method
            for ((name, value) in request.headers) connection.addRequestProperty(name, value)
            request.body?.let { body ->
                body.contentType()?.let { connection.setRequestProperty("Content-Type", it.toString()) }
                connection.doOutput = true
                // The whole body is buffered in memory before it is written, because RequestBody
                // can only write to a sink.
                val buffer = Buffer().also { body.writeTo(it) }
                connection.outputStream.use { buffer.writeTo(it) }
            }
            val code = connection.responseCode
            val headers = Headers.Builder().apply {
                // HttpURLConnection puts the status line under a null key, so that entry is
                // skipped rather than added as a header.
                connection.headerFields.forEach { (name, values) -> if (name != null) values.forEach { add(name, it) } }
            }.build()
            // For 4xx and 5xx the body is read from errorStream. A null stream becomes an empty
            // body, so a 204 with no stream still builds a response.
            val bytes = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            // The protocol is always reported as HTTP/1.1, whatever Cronet negotiated, and a null
            // status message becomes an empty one.
            Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(connection.responseMessage ?: "")
                .headers(headers)
                .body(bytes.toResponseBody(connection.contentType?.toMediaTypeOrNull()))
                .build()
        } catch (e: Exception) {
            // The failure is reported, and then the same request is retried through OkHttp.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CRONET_INTERCEPTOR, e.message)
            chain.proceed(request)
        }
    }
}
