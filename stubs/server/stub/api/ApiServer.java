/*
 * Stand-in for the app's REST API server, which can't be had here: a small working replacement
 * written from the app's calls (api/PerchService.java) and the JSON its models read and write.
 * It keeps users, tokens, sessions, cameras, devices, captures and viewers in memory, answers on
 * loopback only, and plays the media gateway's part by building SDP answers and offers from the
 * SDP it is given. Run: ApiServer <port> [devices.json]
 */
package stub.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {

    /** A failed call: its status and the RestError body the app reads. */
    static class ApiError extends RuntimeException {
        final int status;
        final String field;

        ApiError(int status, String reason) {
            this(status, reason, null);
        }

        ApiError(int status, String reason, String field) {
            super(reason);
            this.status = status;
            this.field = field;
        }
    }

    static class User {
        String id, email, password;
    }

    static class Session {
        final String id = newId();
        final User user;
        final String token;
        final List<JsonObject> queue = new ArrayList<>();

        Session(User user, String token) {
            this.user = user;
            this.token = token;
        }
    }

    /** A published stream: a camera's capture or a talk-back stream. */
    static class Stream {
        final String id = newId();
        final User user;
        final String cameraId;
        final String offer;
        final List<JsonElement> candidates = new ArrayList<>();

        Stream(User user, String cameraId, String offer) {
            this.user = user;
            this.cameraId = cameraId;
            this.offer = offer;
        }
    }

    static class ViewerState {
        final String id = newId();
        final User user;
        Stream source;
        String answer;
        final List<JsonElement> candidates = new ArrayList<>();

        ViewerState(User user, Stream source) {
            this.user = user;
            this.source = source;
        }
    }

    private static final Gson GSON = new Gson();
    private static final String GENERIC_MEDIA = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\n";

    private final HttpServer http;
    private final long pollTimeoutMillis;
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> cameras = new LinkedHashMap<>();
    private final Map<String, User> cameraOwners = new HashMap<>();
    private final Map<String, String> cameraSessions = new HashMap<>();
    private final Map<String, JsonObject> cameraStatus = new HashMap<>();
    private final Map<String, Stream> captures = new HashMap<>();
    private final Map<String, Stream> streams = new HashMap<>();
    private final Map<String, ViewerState> viewers = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, String> pushRegistrations = new HashMap<>();

    public ApiServer(int port, long pollTimeoutMillis) throws IOException {
        this.pollTimeoutMillis = pollTimeoutMillis;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 25000);
        if (args.length > 1) {
            server.loadDevices(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("API server on " + server.getUrl());
        Thread.currentThread().join();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Seeds devices: a JSON array of {id, name, device_type, camera_name, attributes}. A device
     * is listed with every camera of that name.
     */
    public synchronized void loadDevices(String json) {
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject device = e.getAsJsonObject();
            if (!device.has("attributes")) {
                device.add("attributes", new JsonObject());
            }
            devices.put(device.get("id").getAsString(), device);
        }
    }

    /** The events the app logged with POST /1/message, oldest first. */
    public synchronized List<JsonObject> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized Map<String, String> getPushRegistrations() {
        return new HashMap<>(pushRegistrations);
    }

    public synchronized List<JsonElement> getCandidates(String streamOrViewerId) {
        if (viewers.containsKey(streamOrViewerId)) return new ArrayList<>(viewers.get(streamOrViewerId).candidates);
        Stream s = streams.containsKey(streamOrViewerId) ? streams.get(streamOrViewerId) : captures.get(streamOrViewerId);
        return s == null ? new ArrayList<JsonElement>() : new ArrayList<>(s.candidates);
    }

    public synchronized List<String> getViewerIds() {
        return new ArrayList<>(viewers.keySet());
    }

    public synchronized JsonObject getCameraStatus(String cameraId) {
        return cameraStatus.get(cameraId);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // ---- HTTP plumbing -------------------------------------------------------------------

    private static class Request {
        String method, path, auth;
        Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        JsonObject json = new JsonObject();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.auth = exchange.getRequestHeaders().getFirst("Authorization");
        parseParams(exchange.getRequestURI().getRawQuery(), request.query);
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseParams(body, request.form);
        } else if (body.trim().startsWith("{")) {
            request.json = JsonParser.parseString(body).getAsJsonObject();
        }
        int status = 200;
        byte[] out;
        String contentType = "application/json";
        try {
            Object result = route(request);
            if (result instanceof byte[]) {
                out = (byte[]) result;
                contentType = "image/png";
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("reason", e.getMessage());
            error.addProperty("code", e.status);
            if (e.field != null) {
                JsonObject fieldError = new JsonObject();
                fieldError.addProperty("field", e.field);
                fieldError.addProperty("msg", e.getMessage());
                fieldError.addProperty("reason", e.getMessage());
                JsonArray fieldErrors = new JsonArray();
                fieldErrors.add(fieldError);
                error.add("field_errors", fieldErrors);
            }
            out = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = ("{\"reason\":\"" + e + "\",\"code\":500}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseParams(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private Object route(Request r) {
        String p = r.path;
        if (r.method.equals("POST") && p.equals("/oauth2/access_token")) return token(r.form);
        if (r.method.equals("POST") && p.equals("/1/user")) return register(r.form);
        if (r.method.equals("POST") && p.equals("/1/user/exists")) return exists(r.form.get("email"));
        if (r.method.equals("POST") && p.equals("/1/user/initiate-pw-reset")) return resetPassword(r.form.get("email"));

        if (r.method.equals("GET") && p.equals("/1/session/" + seg(p, 3) + "/poll")) {
            // Holds the request without the server lock until a message or the time-out.
            return poll(user(r), seg(p, 3));
        }
        synchronized (this) {
            User user = user(r);
            Matcher m;
            if (p.equals("/1/user")) return wrap("user", userJson(user));
            if (p.equals("/1/session")) return newSession(user, r.auth);
            if ((m = match("/1/session/([^/]+)/stop", p)) != null) return stopSession(user, m.group(1));
            if (p.equals("/1/cameras")) return cameraList(user, "true".equals(r.query.get("devices")));
            if (r.method.equals("POST") && p.equals("/1/camera")) return createCamera(user, r.json);
            if ((m = match("/1/camera/([^/]+)", p)) != null) return r.method.equals("GET")
                    ? wrap("camera", withDevices(camera(user, m.group(1)), true)) : updateCamera(user, m.group(1), r.json);
            if ((m = match("/1/camera/([^/]+)/attach", p)) != null) return attach(user, m.group(1), r.json);
            if ((m = match("/1/camera/([^/]+)/(start|stop)", p)) != null) return startStop(user, m.group(1), m.group(2));
            if ((m = match("/1/camera/([^/]+)/status", p)) != null) return status(user, m.group(1), r.json);
            if ((m = match("/1/camera/([^/]+)/thumbnail", p)) != null) return thumbnail(user, m.group(1));
            if ((m = match("/1/camera/([^/]+)/capture", p)) != null) return capture(user, m.group(1), r.json);
            if (p.equals("/1/stream/capture")) return publishStream(user, r.json);
            if ((m = match("/1/(capture|stream|view)/([^/]+)/trickle", p)) != null) return trickle(user, m.group(1), m.group(2), r.json);
            if ((m = match("/1/capture/([^/]+)/stop", p)) != null) return stopCapture(user, m.group(1));
            if ((m = match("/1/capture/([^/]+)/view", p)) != null) return viewCamera(user, m.group(1));
            if (p.equals("/1/view")) return newViewer(user, null);
            if ((m = match("/1/view/([^/]+)/start", p)) != null) return startView(user, m.group(1), r.json);
            if ((m = match("/1/view/([^/]+)/switch/([^/]+)", p)) != null) return switchView(user, m.group(1), null, m.group(2));
            if ((m = match("/1/view/([^/]+)/switch", p)) != null) return switchView(user, m.group(1), str(r.json, "stream_id"), str(r.json, "camera_id"));
            if ((m = match("/1/view/([^/]+)/stop", p)) != null) return stopView(user, m.group(1));
            if ((m = match("/1/chat/([^/]+)", p)) != null) return chat(user, r.auth, m.group(1), r.json);
            if ((m = match("/1/device/([^/]+)/attribute/([^/]+)", p)) != null) return attribute(user, m.group(1), m.group(2));
            if ((m = match("/1/device/([^/]+)/command/([^/]+)", p)) != null) return command(user, m.group(1), m.group(2));
            if (p.equals("/1/message")) return logMessage(user, r.json);
            if (p.equals("/1/gcm/register")) return pushRegister(user, r.json);
        }
        throw new ApiError(404, "no such call " + r.method + " " + p);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String seg(String path, int index) {
        String[] parts = path.split("/");
        return parts.length > index ? parts[index] : "";
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---- accounts ------------------------------------------------------------------------

    private synchronized User user(Request r) {
        User user = r.auth != null && r.auth.startsWith("Bearer ") ? accessTokens.get(r.auth.substring(7)) : null;
        if (user == null) throw new ApiError(401, "unauthorized");
        return user;
    }

    private static JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("email", user.email);
        o.addProperty("username", user.email);
        return o;
    }

    private synchronized JsonObject register(Map<String, String> form) {
        String email = form.get("email"), password = form.get("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Enter a valid e-mail.", "email");
        if (usersByEmail.containsKey(email.toLowerCase())) throw new ApiError(400, "This e-mail is already registered.", "email");
        if (password == null || password.length() < 6) throw new ApiError(400, "The password needs 6 characters or more.", "password");
        User user = new User();
        user.id = newId();
        user.email = email;
        user.password = password;
        usersByEmail.put(email.toLowerCase(), user);
        return wrap("user", userJson(user));
    }

    private synchronized JsonObject exists(String email) {
        User user = email == null ? null : usersByEmail.get(email.toLowerCase());
        if (user == null) throw new ApiError(404, "no such user");
        return wrap("user", userJson(user));
    }

    private synchronized JsonObject token(Map<String, String> form) {
        User user;
        String refresh;
        if ("password".equals(form.get("grant_type"))) {
            String email = form.get("username");
            user = email == null ? null : usersByEmail.get(email.toLowerCase());
            if (user == null || !user.password.equals(form.get("password"))) throw new ApiError(401, "invalid_grant");
            refresh = newId() + newId();
            refreshTokens.put(refresh, user);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refresh = form.get("refresh_token");
            user = refresh == null ? null : refreshTokens.get(refresh);
            if (user == null) throw new ApiError(401, "invalid_grant");
        } else {
            throw new ApiError(400, "unsupported_grant_type");
        }
        String access = newId() + newId();
        accessTokens.put(access, user);
        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        // Tokens are reported as lasting a day, yet no access or refresh token is ever dropped or
        // checked for age. They stay valid for as long as the server runs.
        o.addProperty("expires_in", 86400);
        return o;
    }

    private synchronized JsonObject resetPassword(String email) {
        exists(email);
        return new JsonObject();
    }

    // ---- sessions and long polling -------------------------------------------------------

    private JsonObject newSession(User user, String auth) {
        Session session = new Session(user, auth);
        sessions.put(session.id, session);
        JsonObject s = new JsonObject();
        s.addProperty("id", session.id);
        return wrap("session", s);
    }

    private JsonObject stopSession(User user, String id) {
        Session session = sessions.remove(id);
        if (session == null || session.user != user) throw new ApiError(404, "no such session");
        cameraSessions.values().remove(id);
        notifyAll();
        return new JsonObject();
    }

    private JsonObject poll(User user, String id) {
        long end = System.currentTimeMillis() + pollTimeoutMillis;
        synchronized (this) {
            Session session = sessions.get(id);
            if (session == null || session.user != user) throw new ApiError(404, "no such session");
            try {
                while (session.queue.isEmpty() && sessions.get(id) == session && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            JsonArray list = new JsonArray();
            for (JsonObject message : session.queue) list.add(message);
            session.queue.clear();
            return wrap("messages", list);
        }
    }

    private void send(Session session, String name, String... args) {
        if (session == null) return;
        JsonObject message = new JsonObject();
        message.addProperty("name", name);
        JsonObject a = new JsonObject();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i + 1] != null) a.addProperty(args[i], args[i + 1]);
        }
        message.add("args", a);
        session.queue.add(message);
        notifyAll();
    }

    /** Sends to every session of the user, except those opened with the sender's token. */
    private void sendToUser(User user, String exceptToken, String name, String... args) {
        for (Session s : sessions.values()) {
            if (s.user == user && (exceptToken == null || !exceptToken.equals(s.token))) send(s, name, args);
        }
    }

    // ---- cameras ---------------------------------------------------------------------------

    private JsonObject camera(User user, String id) {
        JsonObject camera = cameras.get(id);
        if (camera == null || cameraOwners.get(id) != user) throw new ApiError(404, "no such camera");
        return camera;
    }

    private JsonObject withDevices(JsonObject camera, boolean includeDevices) {
        JsonObject copy = camera.deepCopy();
        JsonArray list = new JsonArray();
        if (includeDevices) {
            for (JsonObject device : devices.values()) {
                if (camera.get("name").getAsString().equals(str(device, "camera_name"))) {
                    JsonObject d = new JsonObject();
                    d.add("id", device.get("id"));
                    d.add("name", device.get("name"));
                    d.add("device_type", device.get("device_type"));
                    list.add(d);
                }
            }
        }
        copy.add("devices", list);
        return copy;
    }

    private JsonObject cameraList(User user, boolean includeDevices) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : cameras.entrySet()) {
            if (cameraOwners.get(e.getKey()) == user) list.add(withDevices(e.getValue(), includeDevices));
        }
        return wrap("cameras", list);
    }

    private JsonObject createCamera(User user, JsonObject body) {
        if (str(body, "name") == null || str(body, "name").trim().isEmpty()) throw new ApiError(400, "A camera needs a name.", "name");
        JsonObject camera = new JsonObject();
        String id = newId();
        camera.addProperty("id", id);
        for (String key : new String[]{"name", "timezone", "device_id", "direction", "audio_on", "quality", "device_type",
                "device_friendly_name", "device_manufacturer", "device_model", "device_device"}) {
            if (body.has(key)) camera.add(key, body.get(key));
        }
        // A phone's setup sends the phone's device fields and no type.
        if (!camera.has("device_type") && camera.has("device_model")) camera.addProperty("device_type", "Phone");
        if (!camera.has("quality")) camera.addProperty("quality", "High");
        if (!camera.has("direction")) camera.addProperty("direction", "Back");
        if (!camera.has("audio_on")) camera.addProperty("audio_on", true);
        camera.addProperty("state", "offline");
        cameras.put(id, camera);
        cameraOwners.put(id, user);
        return wrap("camera", withDevices(camera, true));
    }

    private JsonObject updateCamera(User user, String id, JsonObject body) {
        JsonObject camera = camera(user, id);
        for (String key : new String[]{"name", "timezone", "direction", "audio_on", "quality"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) camera.add(key, body.get(key));
        }
        return wrap("camera", withDevices(camera, true));
    }

    private JsonObject attach(User user, String id, JsonObject body) {
        JsonObject camera = camera(user, id);
        Session session = sessions.get(str(body, "session"));
        if (session == null || session.user != user) throw new ApiError(404, "no such session");
        cameraSessions.put(id, session.id);
        if ("offline".equals(str(camera, "state"))) {
            camera.addProperty("state", "available");
            sendToUser(user, session.token, "cameraavailable", "camera_id", id);
        }
        return wrap("camera", withDevices(camera, true));
    }

    private JsonObject startStop(User user, String id, String action) {
        camera(user, id);
        Session session = sessions.get(cameraSessions.get(id));
        if (session == null) throw new ApiError(409, "The camera is not connected.");
        send(session, action + "capture", "camera_id", id);
        return new JsonObject();
    }

    private JsonObject status(User user, String id, JsonObject body) {
        camera(user, id);
        cameraStatus.put(id, body);
        return new JsonObject();
    }

    private byte[] thumbnail(User user, String id) {
        camera(user, id);
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        // The image is a solid 64 by 36 colour taken from the hash of the camera id, not a picture
        // from the camera.
        int rgb = 0x404040 | (id.hashCode() & 0x3f3f3f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new ApiError(500, e.toString());
        }
        return png.toByteArray();
    }

    // ---- media gateway -------------------------------------------------------------------

    /** An SDP with the offer's media sections, each with the given direction. */
    private static String sdpFrom(String sdp, String direction) {
        // Answers and offers built here keep only each section's m= line, plus a loopback c= line,
        // a mid and the direction. They carry no ICE credentials, fingerprints or codec
        // attributes, and no media is relayed between a capture and its viewers.
        StringBuilder out = new StringBuilder("v=0\r\no=- " + Math.abs(sdp.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=gateway\r\nt=0 0\r\n");
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                out.append(line).append("\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(kind).append("\r\na=").append(direction).append("\r\n");
            }
        }
        return out.toString();
    }

    private static String offerSdp(JsonObject body) {
        JsonObject jsep = body.has("jsep") ? body.getAsJsonObject("jsep") : null;
        String sdp = jsep == null ? null : str(jsep, "sdp");
        if (sdp == null || !sdp.startsWith("v=0") || !"offer".equals(str(jsep, "type"))) throw new ApiError(400, "an SDP offer is needed", "jsep");
        return sdp;
    }

    private static JsonObject jsep(String id, String type, String sdp) {
        JsonObject j = new JsonObject();
        j.addProperty("type", type);
        j.addProperty("sdp", sdp);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("jsep", j);
        return o;
    }

    private JsonObject capture(User user, String cameraId, JsonObject body) {
        JsonObject camera = camera(user, cameraId);
        Stream capture = new Stream(user, cameraId, offerSdp(body));
        captures.put(cameraId, capture);
        camera.addProperty("state", "broadcasting");
        Session own = sessions.get(cameraSessions.get(cameraId));
        sendToUser(user, own == null ? null : own.token, "camerabroadcasting", "camera_id", cameraId);
        return wrap("capture", jsep(capture.id, "answer", sdpFrom(capture.offer, "recvonly")));
    }

    private JsonObject publishStream(User user, JsonObject body) {
        Stream stream = new Stream(user, null, offerSdp(body));
        streams.put(stream.id, stream);
        return wrap("capture", jsep(stream.id, "answer", sdpFrom(stream.offer, "recvonly")));
    }

    private JsonObject trickle(User user, String kind, String id, JsonObject body) {
        List<JsonElement> into;
        if (kind.equals("view")) {
            into = viewer(user, id).candidates;
        } else {
            Stream s = kind.equals("stream") ? streams.get(id) : captures.get(id);
            if (s == null || s.user != user) throw new ApiError(404, "no such " + kind);
            into = s.candidates;
        }
        // Trickled candidates are only stored so that getCandidates can return them; no
        // connectivity check is made with them.
        if (body.has("candidate")) for (JsonElement c : body.getAsJsonArray("candidate")) into.add(c);
        return new JsonObject();
    }

    private JsonObject stopCapture(User user, String id) {
        Stream stream = streams.get(id);
        if (stream != null && stream.user == user) {
            streams.remove(id);
            return new JsonObject();
        }
        JsonObject camera = camera(user, id);
        if (captures.remove(id) == null) throw new ApiError(404, "the camera is not capturing");
        camera.addProperty("state", cameraSessions.containsKey(id) ? "available" : "offline");
        sendToUser(user, null, "capturestopped", "camera_id", id);
        sendToUser(user, null, "camera" + str(camera, "state"), "camera_id", id);
        return new JsonObject();
    }

    private ViewerState viewer(User user, String id) {
        ViewerState viewer = viewers.get(id);
        if (viewer == null || viewer.user != user) throw new ApiError(404, "no such viewer");
        return viewer;
    }

    private JsonObject newViewer(User user, Stream source) {
        ViewerState viewer = new ViewerState(user, source);
        viewers.put(viewer.id, viewer);
        String offer = sdpFrom(source != null ? source.offer : "v=0\r\n" + GENERIC_MEDIA, "sendonly");
        return wrap("viewer", jsep(viewer.id, "offer", offer));
    }

    private JsonObject viewCamera(User user, String cameraId) {
        camera(user, cameraId);
        Stream capture = captures.get(cameraId);
        if (capture == null) throw new ApiError(404, "the camera is not broadcasting");
        return newViewer(user, capture);
    }

    private JsonObject startView(User user, String id, JsonObject body) {
        ViewerState viewer = viewer(user, id);
        JsonObject jsep = body.has("jsep") ? body.getAsJsonObject("jsep") : null;
        if (jsep == null || !"answer".equals(str(jsep, "type")) || str(jsep, "sdp") == null) throw new ApiError(400, "an SDP answer is needed", "jsep");
        viewer.answer = str(jsep, "sdp");
        return wrap("viewer", jsep(viewer.id, "answer", viewer.answer));
    }

    private JsonObject switchView(User user, String id, String streamId, String cameraId) {
        ViewerState viewer = viewer(user, id);
        Stream target = streamId != null ? streams.get(streamId) : captures.get(cameraId);
        if (target == null || target.user != user) throw new ApiError(404, "nothing to switch to");
        viewer.source = target;
        return wrap("viewer", jsep(viewer.id, "offer", sdpFrom(target.offer, "sendonly")));
    }

    private JsonObject stopView(User user, String id) {
        viewer(user, id);
        viewers.remove(id);
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        return wrap("viewer", v);
    }

    /**
     * Talk-back signalling: startchat and stopchat go to the camera's own session; setupchat goes
     * to the user's other sessions, and so do answerchat and hangupchat, which name the stream
     * alone (the viewer matches them by stream, not as camera messages).
     */
    private JsonObject chat(User user, String auth, String type, JsonObject body) {
        String cameraId = str(body, "camera_id"), streamId = str(body, "stream_id");
        if (cameraId != null) camera(user, cameraId);
        if (type.equals("startchat") || type.equals("stopchat")) {
            Session cameraSession = cameraId == null ? null : sessions.get(cameraSessions.get(cameraId));
            if (cameraSession == null) throw new ApiError(409, "The camera is not connected.");
            send(cameraSession, type, "camera_id", cameraId, "stream_id", streamId);
        } else if (type.equals("setupchat")) {
            sendToUser(user, auth, type, "camera_id", cameraId);
        } else if (type.equals("answerchat") || type.equals("hangupchat")) {
            sendToUser(user, auth, type, "stream_id", streamId);
        } else {
            throw new ApiError(404, "no such chat message");
        }
        return new JsonObject();
    }

    // ---- devices, logs, push -------------------------------------------------------------

    private JsonObject device(User user, String id) {
        JsonObject device = devices.get(id);
        boolean owned = false;
        if (device != null) {
            for (Map.Entry<String, JsonObject> e : cameras.entrySet()) {
                owned |= cameraOwners.get(e.getKey()) == user && str(e.getValue(), "name").equals(str(device, "camera_name"));
            }
        }
        if (!owned) throw new ApiError(404, "no such device");
        return device;
    }

    private JsonObject attribute(User user, String id, String name) {
        JsonObject attributes = device(user, id).getAsJsonObject("attributes");
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.add("value", attributes.has(name) ? attributes.get(name) : null);
        return wrap("attribute", a);
    }

    private JsonObject command(User user, String id, String command) {
        JsonObject device = device(user, id);
        if (!"switch".equals(str(device, "device_type")) || !(command.equals("on") || command.equals("off"))) {
            throw new ApiError(400, "The device can't do " + command + ".");
        }
        // Switching only rewrites the stored switch attribute, so a later attribute call reads
        // back the new value; no device is driven.
        device.getAsJsonObject("attributes").addProperty("switch", command);
        return new JsonObject();
    }

    private JsonObject logMessage(User user, JsonObject body) {
        body.addProperty("user_id", user.id);
        messages.add(body);
        System.out.println("message " + body);
        return new JsonObject();
    }

    private JsonObject pushRegister(User user, JsonObject body) {
        String registration = str(body, "registration_id");
        if (registration == null) throw new ApiError(400, "registration_id is needed", "registration_id");
        // The registration is only recorded and no push message is ever sent to it. Camera and
        // chat events reach the app only through the queues of polled sessions.
        pushRegistrations.put(registration, user.id + "/" + str(body, "device_id"));
        return new JsonObject();
    }
}
