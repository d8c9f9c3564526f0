// Stand-in for the app's backend servers: a small HTTP server on loopback, in the same JVM.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's hosts are placeholders; Http sends every request here once server.url is set. Each
 * path has a list of handlers, tried in order until one answers.
 */
public class StubServer {
    private static final Gson gson = new Gson();

    public final State state;
    private final HttpServer http;
    private final Map<String, List<Handler>> handlers = new HashMap<>();

    public interface Handler {
        /**
         * The reply (a String as is, bytes as a file, anything else as JSON), or null to leave the
         * request to the next handler of the path.
         */
        Object handle(Request request) throws Exception;
    }

    public class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers == null) return null;
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] parts = pair.trim().split("=", 2);
                    if (parts.length == 2 && parts[0].equals(name)) return parts[1];
                }
            }
            return null;
        }

        public void setCookie(String cookie) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }

        /**
         * The signed-in member, from the session cookie.
         */
        public State.Member member() {
            return state.memberForSession(cookie("session"));
        }
    }

    private StubServer(State state) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }

    /**
     * Starts on an ephemeral port with the seed data and points the app at it through server.url.
     */
    public static StubServer start() {
        StubServer server;
        try {
            server = new StubServer(State.load());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // First, so its invite page (ll=1) comes before the referrer history on /profile/.
        WebEndpoints.register(server);
        TorvitoEndpoints.register(server);
        LockerEndpoints.register(server);
        WeatherEndpoint.register(server);
        HistoryEndpoints.register(server);
        UpdateEndpoints.register(server);
        server.http.start();
        System.setProperty("server.url", server.url());
        return server;
    }

    public void stop() {
        http.stop(0);
        if (url().equals(System.getProperty("server.url"))) {
            System.clearProperty("server.url");
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Adds a handler for requests whose path starts with the given one, after those already
     * there.
     */
    public synchronized void handle(String path, Handler handler) {
        List<Handler> list = handlers.get(path);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(path, list);
            http.createContext(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(exchange);
                }
            });
        }
        list.add(handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Object reply = null;
        try {
            Request request = new Request(exchange);
            List<Handler> list;
            synchronized (this) {
                list = new ArrayList<>(handlers.get(exchange.getHttpContext().getPath()));
            }
            for (Handler handler : list) {
                reply = handler.handle(request);
                if (reply != null) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"success\":false,\"message\":\"" + e + "\"}");
            return;
        }
        if (reply == null) {
            send(exchange, 404, "{\"success\":false,\"message\":\"not found\"}");
        } else if (reply instanceof byte[]) {
            send(exchange, 200, (byte[]) reply, "application/octet-stream");
        } else if (reply instanceof String && ((String) reply).startsWith("<!DOCTYPE html>")) {
            send(exchange, 200, ((String) reply).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        } else {
            send(exchange, 200, reply instanceof String ? (String) reply : gson.toJson(reply));
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
