/*
 * Sits in the OkHttp chain and writes one line before the request and one after it, including when
 * it fails. Level, priority and tags come from the Builder.
 */
package guru.core.analytics.data.api.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Logs each request and its response through Timber, at the given priority and tags.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // With NONE the request passes through untouched and nothing is timed.
        if (builder.level == Level.NONE) return chain.proceed(request)
        // The logged size is -1 when the body length is unknown, and 0 when there is no body.
        Timber.tag(builder.requestTag).log(
            builder.priority, "--> ${request.method} ${request.url} (${request.body?.contentLength() ?: 0}-byte body)"
        )
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // The failure is logged and then rethrown, so callers still see the exception.
            Timber.tag(builder.responseTag).log(builder.priority, "<-- HTTP FAILED: $e")
            throw e
        }
        // For example, 250,000,000 ns divided by 1,000,000 gives 250ms. The time covers up to the
        // response headers, because the body is not read here.
        val tookMs = (System.nanoTime() - start) / 1_000_000
        Timber.tag(builder.responseTag).log(builder.priority, "<-- ${response.code} ${request.url} (${tookMs}ms)")
        return response
    }

    /**
     * Defaults are BASIC, Log.INFO and the tags Request and Response.
     */
    class Builder {
        internal var level = Level.BASIC
        internal var priority = Log.INFO
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun setLevel(level: Level) = apply { this.level = level }

        /** Android log priority, e.g. 4 (INFO). */
        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        /**
         * The interceptor keeps this Builder and reads its fields on every call, so later setter
         * calls still change its output.
         */
        fun build() = LoggingInterceptor(this)
    }
}
