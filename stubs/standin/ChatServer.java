// Stand-in for the chat service that the SDK talks to, which can't be had here. The tests and the start command
// start it in-process on loopback (ChatServer.shared()). It speaks what CysatoRemoteConnection sends
// and reads: HTTP POST /auth/2 and /pending/2, uploaded and served files under /files/, and a
// WebSocket server with /live/2 for devices and /operator/<appId> for the operators of an app, whom
// tests play through Operator. Everything it answers is worked out from what it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ChatServer {
    private static final String HOST = "127.0.0.1";
    private static final String NAME = "com.cysato.name";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static ChatServer shared;

    /** A device as the server knows it, across its connections. */
    private static final class Device {
        final String id;
        String appId, platform;
        JSONObject userData = new JSONObject();
        WebSocket conn;                                     // null while not connected
        final Set<String> peers = new HashSet<>();          // devices it asked for
        final Set<String> seen = new HashSet<>();           // peers it was told are visible
        final List<JSONObject> held = new ArrayList<>();    // what it could not take yet
        Device(String id) { this.id = id; }
    }

    private static final class StoredFile {
        final byte[] data;
        final String type;
        StoredFile(byte[] data, String type) { this.data = data; this.type = type; }
    }

    private final String httpBase, wsBase;
    private final Map<String, String> states = new HashMap<>();           // app id -> "served" or its error
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Set<WebSocket>> operators = new HashMap<>();
    private final Map<String, List<JSONObject>> kept = new HashMap<>();   // for an app's next operator
    private final Map<String, String> uploads = new HashMap<>();          // file id -> authorization
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, CountDownLatch> arrivals = new ConcurrentHashMap<>(); // operator key -> counted
    private final Map<String, Integer> authRequests = new HashMap<>();     // app id -> how many came

    /** The one instance of this class loader, started on first use; points the client at it. */
    public static synchronized ChatServer shared() {
        if (shared == null)
            shared = new ChatServer();
        System.setProperty("cysato.auth.url", shared.httpBase + "/auth/");
        System.setProperty("cysato.pending.url", shared.httpBase + "/pending/");
        return shared;
    }

    private ChatServer() {
        try {
            Sockets sockets = new Sockets();
            sockets.setReuseAddr(true);
            sockets.setDaemon(true);
            sockets.setConnectionLostTimeout(0);
            sockets.start();
            if (!sockets.started.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("the chat stand-in's WebSocket server did not start");
            wsBase = "ws://" + HOST + ":" + sockets.getPort();
            HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
            http.createContext("/", this::handle);
            http.start();
            httpBase = "http://" + HOST + ":" + http.getAddress().getPort();
        } catch (IOException | InterruptedException x) {
            throw new IllegalStateException("the chat stand-in could not start", x);
        }
    }

    // ---- what the starter and the tests use

    /** Auth requests for this app id succeed. */
    public synchronized void serve(String appId) {
        states.put(appId, "served");
    }

    /**
     * Auth requests for this app id get {"err": state}: "disabled", "unavailable" or "connectionerror";
     * any other state fails them outright (HTTP 404).
     */
    public synchronized void setState(String appId, String state) {
        states.put(appId, state);
    }

    /** Connects an operator of the app and returns once the server counts it. */
    public Operator operator(String appId) {
        String key = UUID.randomUUID().toString();
        CountDownLatch registered = new CountDownLatch(1);
        arrivals.put(key, registered);
        try {
            Operator op = new Operator(URI.create(wsBase + "/operator/"
                    + URLEncoder.encode(appId, StandardCharsets.UTF_8) + "?key=" + key));
            if (!op.connect(10000) || !registered.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("operator of " + appId + " could not connect");
            return op;
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted connecting an operator", x);
        }
    }

    /** How many auth requests came for this app id. */
    public synchronized int authRequests(String appId) {
        return authRequests.getOrDefault(appId, 0);
    }

    /** How many messages are held for the device until it connects. */
    public synchronized int held(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? 0 : d.held.size();
    }

    /** A copy of the device's user data (from its auth request and updates), or null. */
    public synchronized JSONObject userData(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : parse(d.userData.toString());
    }

    /** The bytes stored at a file URL of this server, or null. */
    public synchronized byte[] file(String url) {
        StoredFile f = files.get(fileId(url));
        return f == null ? null : f.data.clone();
    }

    /** Forgets the file stored at the URL; a GET of it is then answered 404. */
    public synchronized void drop(String url) {
        files.remove(fileId(url));
    }

    /** Stores the bytes and returns the URL they are served at. */
    public synchronized String fileUrl(byte[] data, String contentType) {
        String id = UUID.randomUUID().toString();
        files.put(id, new StoredFile(data.clone(), contentType));
        return httpBase + "/files/" + id;
    }

    // ---- HTTP: auth, pending, files

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            JSONObject answer = null;
            if ("/auth/2".equals(path))
                answer = auth(form(in));
            else if ("/pending/2".equals(path))
                answer = obj("count", held(form(in).getOrDefault("deviceid", "")));
            if (answer != null)
                reply(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/files/"))
                files(x, path.substring("/files/".length()), in);
            else
                reply(x, 404, null, new byte[0]);
        } finally {
            x.close();
        }
    }

    private synchronized JSONObject auth(Map<String, String> form) {
        String app = form.get("appid"), id = form.get("deviceid"), state = states.getOrDefault(app, "unavailable");
        authRequests.merge(app, 1, Integer::sum);
        if (!"served".equals(state) && !Set.of("disabled", "unavailable", "connectionerror").contains(state))
            return null;
        if (id == null || !"served".equals(state))
            return obj("err", "served".equals(state) ? "unavailable" : state);
        Device d = device(id);
        d.appId = app;
        d.platform = form.get("platform");
        JSONObject userData = parse(form.get("userdata"));
        d.userData = userData == null ? new JSONObject() : userData;
        String token = UUID.randomUUID().toString();
        tokens.put(token, d);
        return obj("auth", token, "gateway", wsBase + "/live/2");
    }

    /** A PUT with the authorization handed out for the file stores it; a GET serves it. */
    private void files(HttpExchange x, String id, byte[] in) throws IOException {
        StoredFile f = null;
        int status;
        synchronized (this) {
            if ("PUT".equals(x.getRequestMethod())) {
                String auth = uploads.get(id), type = x.getRequestHeaders().getFirst("Content-Type");
                status = auth != null && auth.equals(x.getRequestHeaders().getFirst("Authorization")) ? 200 : 403;
                if (status == 200)
                    files.put(id, new StoredFile(in, type == null ? "application/octet-stream" : type));
            } else {
                f = files.get(id);
                status = f == null ? 404 : 200;
            }
        }
        reply(x, status, f == null ? null : f.type, f == null ? new byte[0] : f.data);
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null)
            x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- WebSocket: devices on /live/2, operators on /operator/<appId>

    private final class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        Sockets() { super(new InetSocketAddress(HOST, 0)); }
        @Override public void onStart() { started.countDown(); }
        @Override public void onError(WebSocket conn, Exception x) {}
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { closed(conn); }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!opened(conn, handshake.getResourceDescriptor()))
                conn.close();
        }

        @Override public void onMessage(WebSocket conn, String text) {
            JSONObject m = parse(text);
            Object who = conn.getAttachment();
            if (who instanceof String)
                fromOperator((String) who, m);
            else if (who instanceof Device)
                fromDevice((Device) who, conn, m);
            else {
                WebSocket stale = init(conn, m);
                if (stale != null)
                    stale.close();      // outside our lock: closing calls back into closed()
            }
        }
    }

    private synchronized boolean opened(WebSocket conn, String resource) {
        int q = resource.indexOf('?');
        String path = q < 0 ? resource : resource.substring(0, q);
        if ("/live/2".equals(path))
            return true;        // a device: its first message must be init
        if (!path.startsWith("/operator/") || path.length() == "/operator/".length())
            return false;
        String app = URLDecoder.decode(path.substring("/operator/".length()), StandardCharsets.UTF_8);
        conn.setAttachment(app);
        Set<WebSocket> ops = operators.computeIfAbsent(app, k -> new LinkedHashSet<>());
        ops.add(conn);
        for (Device d : connected(app)) {
            if (ops.size() == 1)
                send(d.conn, stat("operatoronline"));
            send(conn, join(d));
        }
        List<JSONObject> waiting = kept.remove(app);
        if (waiting != null)
            for (JSONObject m : waiting)
                send(conn, m);
        String query = q < 0 ? "" : resource.substring(q + 1);
        CountDownLatch arrival = query.startsWith("key=") ? arrivals.remove(query.substring(4)) : null;
        if (arrival != null)
            arrival.countDown();
        return true;
    }

    private synchronized void closed(WebSocket conn) {
        Object who = conn.getAttachment();
        if (who instanceof String) {
            Set<WebSocket> ops = operators.get(who);
            if (ops != null && ops.remove(conn) && ops.isEmpty())
                for (Device d : connected((String) who))
                    send(d.conn, stat("operatoroffline"));
        } else if (who instanceof Device && ((Device) who).conn == conn) {
            Device d = (Device) who;
            d.conn = null;
            toOperators(d.appId, obj("type", "leave", "device", d.id), false);
            for (Device o : devices.values())
                if (o.conn != null && o.seen.remove(d.id))
                    send(o.conn, peerStat("invisible", d));
        }
    }

    /** Answers a device's first message; returns a connection to close (refused or superseded), or null. */
    private synchronized WebSocket init(WebSocket conn, JSONObject m) {
        Device d = m != null && "init".equals(m.optString("type")) ? tokens.remove(m.optString("auth")) : null;
        if (d == null)
            return conn;
        WebSocket previous = d.conn;
        d.conn = conn;
        d.seen.clear();
        conn.setAttachment(d);
        send(conn, stat("connected"));
        send(conn, stat(hasOperators(d.appId) ? "operatoronline" : "operatoroffline"));
        for (JSONObject held : d.held)
            send(conn, held);
        d.held.clear();
        toOperators(d.appId, join(d), false);
        for (Device o : devices.values())
            if (o != d && o.conn != null) {
                if (o.peers.contains(d.id))
                    visible(o, d);
                if (d.peers.contains(o.id))
                    visible(d, o);
            }
        return previous != null && previous != conn ? previous : null;
    }

    private synchronized void fromDevice(Device d, WebSocket conn, JSONObject m) {
        String type = m == null ? "" : m.optString("type");
        if ("msg".equals(type)) {
            String to = m.optString("to", null), as = m.optString("as", null);
            if (to == null)
                toOperators(d.appId, obj("type", "msg", "from", d.id, "body", m.optString("body"), "as", as,
                        "name", d.userData.optString(NAME, null)), true);
            else
                deliver(device(to), attach(message("msg", name(d), d.id), as, m));
        } else if ("queue".equals(type)) {
            String id = UUID.randomUUID().toString(), auth = UUID.randomUUID().toString();
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            uploads.put(id, auth);
            send(conn, obj("type", "queue", "use", m.optString("body"), "url", httpBase + "/files/" + id,
                    "auth", auth, "date", date));
        } else if ("peer".equals(type) && m.has("peer")) {
            Device other = device(m.optString("peer"));
            d.peers.add(other.id);
            toOperators(d.appId, obj("type", "peer", "device", d.id, "peer", other.id, "token", m.optString("token", null)), false);
            if (other.conn != null && other != d) {
                visible(d, other);
                if (other.peers.contains(d.id))
                    visible(other, d);
            }
        } else if ("update".equals(type) && "userdata".equals(m.optString("category")) && m.has("key")) {
            set(d.userData, m.optString("key"), m.opt("value"));
            toOperators(d.appId, obj("type", "update", "device", d.id, "key", m.optString("key"),
                    "value", m.opt("value")), false);
        } else if ("pong".equals(type)) {
            toOperators(d.appId, obj("type", "pong", "device", d.id), false);
        }
    }

    private synchronized void fromOperator(String app, JSONObject m) {
        String to = m == null ? null : m.optString("to", null);
        if (to == null)
            return;
        String type = m.optString("type"), name = m.optString("name", "Operator");
        JSONObject out;
        if ("msg".equals(type))
            out = attach(message("msg", name, "operator:" + name), m.optString("as", null), m);
        else if ("url".equals(type))
            out = set(message("url", name, "operator:" + name), "body", m.optString("body"));
        else if ("stat".equals(type))
            out = stat(m.optString("value"));
        else if ("ping".equals(type))
            out = obj("type", "ping");
        else
            return;
        deliver(device(to), out);
    }

    // Fills in the body of a message for a device. Media sent as base64 "data" ("thumbdata") is stored
    // first, else "body" is the URL of a stored file; the device also gets url and size, and thumb and
    // thumbsize for an image, format and duration for audio.
    private JSONObject attach(JSONObject out, String as, JSONObject m) {
        boolean image = "image".equals(as);
        if (!image && !"audio".equals(as))
            return set(out, "as", as, "body", m.optString("body"));
        String format = m.optString("format", image ? "image/jpeg" : "audio/3gpp");
        String url = m.has("data") ? fileUrl(decode(m, "data"), format) : m.optString("body");
        set(out, "as", as, "body", url, "url", url, "size", size(url));
        if (image) {
            String thumb = m.has("thumbdata") ? fileUrl(decode(m, "thumbdata"), "image/jpeg") : url;
            return set(out, "thumb", thumb, "thumbsize", size(thumb));
        }
        StoredFile f = files.get(fileId(url));
        return set(out, "format", m.has("format") || f == null ? format : f.type,
                "duration", m.optString("duration", null));
    }

    private static byte[] decode(JSONObject m, String key) { return Base64.getMimeDecoder().decode(m.optString(key)); }

    private int size(String url) {
        StoredFile f = files.get(fileId(url));
        return f == null ? 0 : f.data.length;
    }

    private static void send(WebSocket conn, JSONObject m) {
        try {
            conn.send(m.toString());
        } catch (WebsocketNotConnectedException x) {
            // closing already; its onClose follows
        }
    }

    private void deliver(Device d, JSONObject m) {
        if (d.conn != null && d.conn.isOpen())
            send(d.conn, m);
        else
            d.held.add(m);
    }

    private void toOperators(String app, JSONObject m, boolean keep) {
        for (WebSocket op : operators.getOrDefault(app, Collections.emptySet()))
            send(op, m);
        if (keep && !hasOperators(app))
            kept.computeIfAbsent(app, k -> new ArrayList<>()).add(m);
    }

    private void visible(Device to, Device peer) {
        if (to.seen.add(peer.id))
            send(to.conn, peerStat("visible", peer));
    }

    private static JSONObject peerStat(String value, Device peer) {
        return obj("type", "stat", "value", value, "peer", peer.id, "name", name(peer));
    }

    private Device device(String id) { return devices.computeIfAbsent(id, Device::new); }

    private List<Device> connected(String app) {
        return devices.values().stream().filter(d -> d.conn != null && app.equals(d.appId))
                .collect(Collectors.toList());
    }

    private boolean hasOperators(String app) { return !operators.getOrDefault(app, Collections.emptySet()).isEmpty(); }

    private String fileId(String url) {
        String prefix = httpBase + "/files/";
        return url != null && url.startsWith(prefix) ? url.substring(prefix.length()) : null;
    }

    private static String name(Device d) { return d.userData.optString(NAME, d.id); }

    private static JSONObject join(Device d) {
        return obj("type", "join", "device", d.id, "platform", d.platform, "userdata", parse(d.userData.toString()));
    }

    private static JSONObject message(String type, String from, String sender) {
        return obj("type", type, "from", from, "rid", UUID.randomUUID().toString(), "sender", sender,
                "stamp", STAMP.format(Instant.now()));
    }

    private static JSONObject stat(String value) { return obj("type", "stat", "value", value); }

    // ---- org.json helpers (its JSONException is checked on Android)

    static JSONObject parse(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException x) {
            return null;
        }
    }

    static JSONObject obj(Object... keysAndValues) { return set(new JSONObject(), keysAndValues); }

    /** Puts the key/value pairs into o, leaving out null values. */
    static JSONObject set(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                if (keysAndValues[i + 1] != null)
                    o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException x) {
            throw new IllegalArgumentException(x);
        }
    }
}
