/*
 * Each request on the three paths is read and recorded with its lowercased headers. The lock is
 * held while it is answered from what serve and answerNext stored. A queued status is used first,
 * in the order it was queued. Without one, a path that was never served gets 404, a matching
 * If-None-Match gets 304, and anything else gets 200 with the body.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Stands in for the game's server: an HTTP server on 127.0.0.1 at a free port that serves what the
 * test or example hands it on GET /v1.0/client/app/config, POST /v1.0/auth/authorize and POST
 * /api/app/test-config. A body served with an ETag answers 304 to a matching If-None-Match. Every
 * request is recorded, with the status it got, so that its signing headers can be checked.
 */
public final class GameServerStub implements AutoCloseable {
    public static final String CLIENT_APP_CONFIG = "/v1.0/client/app/config";
    public static final String AUTHORIZE = "/v1.0/auth/authorize";
    public static final String TEST_CONFIG = "/api/app/test-config";

    /** One request as received; header names are lower case. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        public int status;

        Received(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, String[]> served = new HashMap<>();
    private final Map<String, Queue<Integer>> nextStatuses = new HashMap<>();
    private final List<Received> received = new ArrayList<>();

    public GameServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        for (String path : new String[] {CLIENT_APP_CONFIG, AUTHORIZE, TEST_CONFIG}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves body with status 200 on path, with an ETag header unless etag is null. */
    public synchronized void serve(String path, String body, String etag) {
        served.put(path, new String[] {body, etag});
    }

    /** The next request on path gets this status and an empty body instead. */
    public synchronized void answerNext(String path, int status) {
        nextStatuses.computeIfAbsent(path, p -> new ArrayDeque<>()).add(status);
    }

    public synchronized List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange,
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body = "";
        synchronized (this) {
            received.add(request);
            Queue<Integer> queued = nextStatuses.get(request.path);
            String[] answer = served.get(request.path);
            if (queued != null && !queued.isEmpty()) {
                request.status = queued.poll();
            } else if (answer == null) {
                request.status = 404;
            } else if (answer[1] != null && answer[1].equals(request.headers.get("if-none-match"))) {
                request.status = 304;
                exchange.getResponseHeaders().set("ETag", answer[1]);
            } else {
                request.status = 200;
                body = answer[0];
                if (answer[1] != null) {
                    exchange.getResponseHeaders().set("ETag", answer[1]);
                }
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(request.status, request.status == 304 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
