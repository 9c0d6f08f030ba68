// Stand-in for the analytics collector (the events server, not served): a local HTTP server that
// takes gzipped JSON batches at POST {base}/event, keeps them, and answers 200 with a Date header.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class EventCollector {
    /** One batch as received: its request headers and its unzipped JSON body. */
    public static final class Batch {
        public final com.sun.net.httpserver.Headers headers;
        public final String body;

        Batch(com.sun.net.httpserver.Headers headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Batch> batches = new ArrayList<>();

    /** Starts on 127.0.0.1 at a free port. */
    public EventCollector() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Batch> batches() {
        return new ArrayList<>(batches);
    }

    /** Every body received so far, one a line. */
    public synchronized String bodies() {
        StringBuilder all = new StringBuilder();
        for (Batch b : batches) all.append(b.body).append('\n');
        return all.toString();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/event")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            InputStream in = new ByteArrayInputStream(raw);
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                batches.add(new Batch(exchange.getRequestHeaders(), body));
            }
            exchange.getResponseHeaders().set("Date",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, -1);
        }
    }
}
