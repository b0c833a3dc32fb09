package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server (https://api.service.example), which can't be had here. The
 * tests and the start command start it in-process on loopback (127.0.0.1, ephemeral port) through
 * shared(), which points the app at it with the system property soltalio.api.url. Its answers are
 * computed from the request and the JDK's own country codes and names; nothing is canned.
 *
 * POST /user/settings (form field country) -> {"status":"ok"} for a code in
 * Locale.getISOCountries(), else {"status":"error","error":"..."}, both with HTTP 200.
 * GET /countries -> {"countries":[{"code":"US","name":"United States"}, ...]} sorted by name.
 * Other paths answer 404, other methods 405, with {"status":"error","error":"..."}.
 */
public class ApiServer {

    public static final String URL_PROPERTY = "soltalio.api.url";

    private static ApiServer shared;

    private final HttpServer server;
    private final Set<String> codes = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    private String lastCountry;

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // The dispatcher thread inherits daemon status from the thread that starts the server, so
        // starting it from a daemon thread keeps the server from holding the JVM open.
        Thread starter = new Thread(server::start, "standin-api-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The one server of this class loader, started on first use; sets soltalio.api.url to it. */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            try {
                shared = new ApiServer();
            } catch (IOException e) {
                throw new IllegalStateException("Stand-in API server did not start", e);
            }
        }
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + shared.server.getAddress().getPort());
        return shared;
    }

    /** The last country value POSTed to /user/settings, known or not; null if none arrived yet. */
    public synchronized String lastCountry() {
        return lastCountry;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/user/settings")) {
                if (!method.equals("POST")) {
                    reply(exchange, 405, error("method not allowed"));
                } else {
                    reply(exchange, 200, settings(parseForm(readAll(exchange.getRequestBody()))));
                }
            } else if (path.equals("/countries")) {
                if (!method.equals("GET")) {
                    reply(exchange, 405, error("method not allowed"));
                } else {
                    reply(exchange, 200, countries());
                }
            } else {
                reply(exchange, 404, error("not found"));
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"status\":\"error\",\"error\":\"internal error\"}");
        } finally {
            exchange.close();
        }
    }

    private JSONObject settings(Map<String, String> form) throws JSONException {
        String country = form.get("country");
        if (country == null) {
            return error("missing country");
        }
        synchronized (this) {
            lastCountry = country;
        }
        if (!codes.contains(country)) {
            return error("unknown country");
        }
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject countries() throws JSONException {
        List<String[]> list = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            list.add(new String[]{code, new Locale("", code).getDisplayCountry(Locale.US)});
        }
        Collator collator = Collator.getInstance(Locale.US);
        list.sort((a, b) -> {
            int c = collator.compare(a[1], b[1]);
            return c != 0 ? c : a[0].compareTo(b[0]);
        });
        JSONArray array = new JSONArray();
        for (String[] entry : list) {
            array.put(new JSONObject().put("code", entry[0]).put("name", entry[1]));
        }
        return new JSONObject().put("countries", array);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("error", message);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        reply(exchange, status, body.toString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
