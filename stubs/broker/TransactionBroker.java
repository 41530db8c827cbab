/*
 * Stand-in for the transaction broker, the billing server that the plugin asks for a
 * transaction by its hash. That server can't be reached from the build machines, so this
 * serves GET <baseUrl>/transactions?hash=H on 127.0.0.1 at a free port, for the tests only.
 * It answers {"items":[...]} with the transaction that a test's own call marked paid under H,
 * and {"items":[]} for any other hash (unpaid).
 */
package broker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionBroker implements AutoCloseable {

    private final Map<String, String> paid = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TransactionBroker() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/transactions", exchange -> {
            String hash = "";
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("hash=")) {
                    hash = pair.substring("hash=".length());
                }
            }
            String item = paid.get(hash);
            byte[] body = ("{\"items\":[" + (item == null ? "" : item) + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Marks the transaction, given as JSON, paid under its hash. */
    public void markPaid(String hash, String transactionJson) {
        paid.put(hash, transactionJson);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
