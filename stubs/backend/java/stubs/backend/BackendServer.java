// Stand-in for the app's back end: a small HTTP server on 127.0.0.1 that answers the app's IServices calls from a Store.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paths: /app/api/wigo.php?action=X, /core/lib/cupones.php?action=X, /core/lib/openpayjson.php?action=X,
 * /core/chatCliente.php?action=X, .../revgeocode?at=lat,lng. Query and form fields are merged.
 * Unknown path or action: 404. Requests are handled one at a time, under the store's lock.
 */
public final class BackendServer {

    public final Store store = new Store();
    private final HttpServer server;
    private final Api api;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private BackendServer(HttpServer server) {
        this.server = server;
        this.api = new Api(store, this::url);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendServer b = new BackendServer(s);
            s.createContext("/", b::handle);
            s.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on " + b.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body, type = "application/json; charset=utf-8";
        Map<String, String> p = new LinkedHashMap<>();
        try {
            parse(ex.getRequestURI().getRawQuery(), p);
            byte[] form = ex.getRequestBody().readAllBytes();
            if (form.length > 0) parse(new String(form, StandardCharsets.UTF_8), p);
            Object answer;
            synchronized (store) {
                answer = api.answer(ex.getRequestURI().getPath(), p);
            }
            if (answer == null) {
                code = 404;
                body = "{\"error\":\"unknown path or action\"}";
            } else if (answer instanceof Api.Html) {
                type = "text/html; charset=utf-8";
                body = ((Api.Html) answer).text;
            } else {
                body = gson.toJson(answer);
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            body = gson.toJson(Map.of("error", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            code = 500;
            body = gson.toJson(Map.of("error", e.toString()));
            e.printStackTrace(System.out);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + p + " -> " + code);
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }
}
