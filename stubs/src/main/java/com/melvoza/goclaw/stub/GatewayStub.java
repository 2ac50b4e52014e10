package com.melvoza.goclaw.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * STAND-IN for the GoClaw gateway, which cannot be had here; not part of the app. It serves, on
 * 127.0.0.1 only, the HTTP calls and the events WebSocket that the app's ClawdioClient and
 * EventsWebSocket use, on in-memory state: devices, sessions and their runs, files, skills (from
 * skills.json) and push tokens. Its "agent" answers each message with a reply made from the input
 * and streams it as chat.* events; POST /stub/events sends any given event to a session's sockets.
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dexec.args="--port 8765 --token abc"
 */
public class GatewayStub extends Dispatcher {
    /** Pause between streamed events, so a reply arrives word by word after its POST answered. */
    private static final long STEP_MS = 120;
    private static final int CATALOGUE_PAGE = 3;
    /** Each connection's thread opens its socket's stream first; this notes the peer for it. */
    private static final ThreadLocal<String> PEER = new ThreadLocal<>();

    private final Gson gson = new Gson();
    private final ExecutorService agent = Executors.newCachedThreadPool();
    private final String token;
    private final String name;
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, List<Run>> sessions = new LinkedHashMap<>();
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<Sock> sockets = new ArrayList<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final JsonArray installed;
    private final JsonArray catalogue;

    static class Device {
        String id, name, jwtFingerprint, ipAddress, userAgent, firstSeenAt, lastSeenAt, blockReason;
        boolean blocked;
        transient String token;
    }

    static class StoredFile {
        String id, source, fileName, mimeType, kind, createdAt, url, runId;
        long fileSize;
        transient String session;
        transient byte[] bytes;
    }

    static class Run {
        String id, state = "running", inputText, responseText, createdAt = Instant.now().toString();
        List<StoredFile> files = new ArrayList<>();
        transient String session, transcription, idempotencyKey;
        transient int seq;
    }

    GatewayStub(String token, String name) throws IOException {
        this.token = token;
        this.name = name;
        try (InputStream in = GatewayStub.class.getResourceAsStream("/skills.json")) {
            JsonObject data = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            installed = data.getAsJsonArray("installed");
            catalogue = data.getAsJsonArray("catalogue");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        String token = UUID.randomUUID().toString().replace("-", "");
        String name = "GoClaw stand-in";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--token")) token = args[i + 1];
            if (args[i].equals("--name")) name = args[i + 1];
        }
        MockWebServer server = new MockWebServer();
        server.setServerSocketFactory(new PeerNotingFactory());
        server.setDispatcher(new GatewayStub(token, name));
        server.start(InetAddress.getByName("127.0.0.1"), port);
        String base = "http://127.0.0.1:" + server.getPort();
        System.out.println("Gateway stand-in on " + base + " (" + name + ")");
        System.out.println("Relay URL: " + base + "/relay");
        System.out.println("Token:     " + token);
        // MockWebServer keeps every request it served; taking them keeps memory flat.
        while (true) server.takeRequest();
    }

    // ----- Requests -----

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) {
        HttpUrl u = r.getRequestUrl();
        String m = r.getMethod(), p = u.encodedPath();
        String[] s = p.split("/");
        try {
            if (p.equals("/relay")) {
                return new MockResponse().setResponseCode(302).setHeader("Location", "http://" + r.getHeader("Host") + "/");
            }
            if (p.equals("/") || p.equals("/health")) return json(Map.of("status", "ok"));
            if (p.equals("/api/v1/gateway/status")) return json(Map.of("connected", true));
            // File downloads and thumbnails are fetched without the app's headers.
            if (m.equals("GET") && p.matches("/api/v1/files/[^/]+(/thumb)?") && !s[4].equals("list")) {
                StoredFile f = files.get(s[4]);
                if (f == null || (s.length == 6 && !f.mimeType.startsWith("image/"))) return status(404);
                return new MockResponse().setHeader("Content-Type", f.mimeType).setBody(new Buffer().write(f.bytes));
            }
            boolean upgrade = p.equals("/api/v1/events");
            String given = upgrade ? u.queryParameter("token") : r.getHeader("Authorization");
            if (!token.equals(given)) return status(upgrade ? 403 : 401);
            Device d = device(given, r.getHeader("X-Device-Name"), r.getHeader("User-Agent"));
            if (d.blocked) return status(403);
            if (upgrade) return new MockResponse().withWebSocketUpgrade(new Sock(param(u, "session", "main")));
            return route(m, p, s, u, r);
        } catch (RuntimeException | IOException e) {
            return json(400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private MockResponse route(String m, String p, String[] s, HttpUrl u, RecordedRequest r) throws IOException {
        // Ids in the path become "*": "GET msg/*/status", "DELETE sessions/*"; fixed names such as msg/text stay.
        String call = m + " " + p.replaceAll("^/api/v1/", "").replaceAll(
                "^(msg|files|skills)/(?!(text|voice|file|upload|list|catalogue|search)$)[^/]+|^(devices|sessions)/[^/]+", "$1$3/*");
        switch (call) {
            case "POST msg/text": {
                JsonObject b = body(r);
                String key = str(b, "idempotencyKey");
                for (Run run : runs.values()) {
                    if (key != null && key.equals(run.idempotencyKey)) return msgAnswer(run, null);
                }
                String text = str(b, "text");
                Run run = newRun(str(b, "session"), text);
                run.idempotencyKey = key;
                int words = text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
                stream(run, "You wrote " + words + " word" + (words == 1 ? "" : "s") + ": \"" + text + "\"", false);
                return msgAnswer(run, null);
            }
            case "POST msg/voice": {
                Map<String, Part> parts = multipart(r);
                Part speech = parts.get("speech");
                if (speech == null) return status(400);
                Run run = newRun(text(parts.get("session")), null);
                StoredFile f = store(run.session, run, speech, "upload");
                run.transcription = "Voice note " + f.fileName + ", " + f.fileSize + " bytes of " + f.mimeType;
                run.inputText = run.transcription;
                stream(run, "I heard your voice note (" + f.fileSize + " bytes). Transcript: " + run.transcription, true);
                return msgAnswer(run, f.url);
            }
            case "POST msg/file": {
                Map<String, Part> parts = multipart(r);
                Part file = parts.get("file");
                if (file == null) return status(400);
                String message = text(parts.get("message"));
                Run run = newRun(text(parts.get("session")), message);
                StoredFile f = store(run.session, run, file, "upload");
                stream(run, "Got the file " + f.fileName + " (" + f.mimeType + ", " + f.fileSize + " bytes)"
                        + (message != null ? " with your note: \"" + message + "\"" : "."), false);
                return msgAnswer(run, null);
            }
            case "GET msg/*/status": {
                Run run = runs.get(s[4]);
                if (run == null) return status(404);
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("text", run.responseText);
                detail.put("partial", run.state.equals("running"));
                detail.put("seq", run.seq);
                detail.put("hasAudio", run.files.stream().anyMatch(f -> f.kind.equals("tts")));
                List<Map<String, String>> refs = new ArrayList<>();
                for (StoredFile f : run.files) refs.add(Map.of("url", f.url, "id", f.id, "type", f.mimeType));
                detail.put("files", refs);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", run.id);
                out.put("status", run.state);
                if (run.transcription != null) out.put("transcription", run.transcription);
                out.put("response", detail);
                return json(out);
            }
            case "POST msg/*/abort": {
                Run run = runs.get(s[4]);
                if (run == null) return status(404);
                if (run.state.equals("running")) run.state = "aborted";
                return json(Map.of("id", run.id, "status", run.state));
            }
            case "GET runs":
                return json(last(sessions.getOrDefault(param(u, "session", "main"), List.of()), limit(u)));
            case "GET history": {
                String session = param(u, "session", "main");
                List<Map<String, Object>> messages = new ArrayList<>();
                for (Run run : sessions.getOrDefault(session, List.of())) {
                    String input = run.inputText != null ? run.inputText
                            : run.files.isEmpty() ? "" : "[file] " + run.files.get(0).fileName;
                    messages.add(message("user", input));
                    if (run.responseText != null) messages.add(message("assistant", run.responseText));
                }
                return json(Map.of("session", session, "messages", last(messages, limit(u))));
            }
            case "GET sessions": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map.Entry<String, List<Run>> e : sessions.entrySet()) {
                    List<Run> list = e.getValue();
                    long answered = list.stream().filter(x -> x.responseText != null).count();
                    out.add(Map.of("session", e.getKey(), "lastActivity", list.get(list.size() - 1).createdAt,
                            "messageCount", list.size() + answered));
                }
                return json(out);
            }
            case "DELETE sessions/*": {
                String session = URLDecoder.decode(s[4], StandardCharsets.UTF_8);
                List<Run> gone = sessions.remove(session);
                if (gone == null) return status(404);
                for (Run run : gone) runs.remove(run.id);
                files.values().removeIf(f -> f.session.equals(session));
                return status(204);
            }
            case "POST files/upload": {
                Map<String, Part> parts = multipart(r);
                if (parts.get("file") == null) return status(400);
                StoredFile f = store(param(text(parts.get("session")), "main"), null, parts.get("file"), "upload");
                return json(Map.of("id", f.id, "url", f.url));
            }
            case "GET files/list": {
                String session = u.queryParameter("session");
                List<StoredFile> out = new ArrayList<>();
                for (StoredFile f : files.values()) {
                    if (session == null || session.isEmpty() || session.equals(f.session)) out.add(f);
                }
                return json(out);
            }
            case "DELETE files/*": {
                StoredFile f = files.remove(s[4]);
                if (f == null) return status(404);
                for (Run run : runs.values()) run.files.remove(f);
                return status(204);
            }
            case "GET pair-info":
                return json(Map.of("name", name));
            case "GET skills": {
                JsonArray out = new JsonArray();
                for (JsonElement e : installed) out.add(skillView(e.getAsJsonObject()));
                JsonObject o = new JsonObject();
                o.add("skills", out);
                return json(o);
            }
            case "GET skills/catalogue": {
                int from = Integer.parseInt(param(u, "cursor", "0"));
                JsonArray items = new JsonArray();
                for (int i = from; i < Math.min(from + CATALOGUE_PAGE, catalogue.size()); i++) items.add(catalogue.get(i));
                JsonObject o = new JsonObject();
                o.add("items", items);
                if (from + CATALOGUE_PAGE < catalogue.size()) o.addProperty("nextCursor", String.valueOf(from + CATALOGUE_PAGE));
                return json(o);
            }
            case "GET skills/search": {
                String q = param(u, "q", "").toLowerCase(Locale.ROOT);
                List<Map<String, Object>> results = new ArrayList<>();
                for (JsonElement e : catalogue) {
                    JsonObject c = e.getAsJsonObject();
                    String text = (str(c, "slug") + " " + str(c, "displayName") + " " + str(c, "summary")).toLowerCase(Locale.ROOT);
                    if (!text.contains(q)) continue;
                    JsonObject stats = c.getAsJsonObject("stats");
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("slug", str(c, "slug"));
                    item.put("name", str(c, "displayName"));
                    item.put("summary", str(c, "summary"));
                    item.put("version", str(c, "latestVersion"));
                    item.put("tags", c.get("tags"));
                    item.put("stars", stats.get("stars"));
                    item.put("downloads", stats.get("downloads"));
                    results.add(item);
                }
                return json(Map.of("results", results));
            }
            case "PUT skills/*": {
                JsonObject skill = find(installed, "skillKey", s[4]);
                if (skill == null) return status(404);
                for (Map.Entry<String, JsonElement> e : body(r).entrySet()) {
                    if (e.getKey().equals("enabled")) {
                        skill.add("enabled", e.getValue());
                    } else if (e.getKey().equals("env")) {
                        for (Map.Entry<String, JsonElement> v : e.getValue().getAsJsonObject().entrySet()) {
                            child(skill, "env").add(v.getKey(), v.getValue());
                        }
                    } else if (e.getKey().equals("apiKey")) {
                        if (skill.has("primaryEnv")) child(skill, "env").add(str(skill, "primaryEnv"), e.getValue());
                    } else {
                        child(skill, "config").add(e.getKey(), e.getValue());
                    }
                }
                return json(skillView(skill));
            }
            case "POST skills/*/install": {
                JsonObject item = find(catalogue, "slug", s[4]);
                if (item == null) return status(404);
                catalogue.remove(item);
                JsonObject skill = new JsonObject();
                skill.addProperty("skillKey", str(item, "slug"));
                skill.addProperty("name", str(item, "displayName"));
                skill.addProperty("description", str(item, "summary"));
                skill.addProperty("source", "catalogue");
                for (String k : new String[]{"emoji", "primaryEnv", "requires"}) {
                    if (item.has(k)) skill.add(k, item.get(k));
                }
                skill.addProperty("enabled", true);
                installed.add(skill);
                return json(skillView(skill));
            }
            case "POST push/register":
            case "DELETE push/register": {
                String fcm = str(body(r), "fcmToken");
                if (fcm == null) return status(400);
                pushTokens.remove(fcm);
                if (m.equals("POST")) pushTokens.add(fcm);
                System.out.println("Push tokens: " + pushTokens);
                return json(Map.of("registered", pushTokens.size()));
            }
            case "GET devices":
                return json(devices);
            case "POST devices/*/block":
            case "DELETE devices/*/block": {
                Device d = deviceById(s[4]);
                if (d == null) return status(404);
                d.blocked = m.equals("POST");
                d.blockReason = d.blocked ? str(body(r), "reason") : null;
                return json(d);
            }
            case "DELETE devices/*": {
                Device d = deviceById(s[4]);
                if (d == null) return status(404);
                devices.remove(d);
                return status(204);
            }
            case "POST /stub/events": {
                String session = u.queryParameter("session");
                if (session == null) return status(400);
                return json(Map.of("sent", send(session, body(r))));
            }
            default:
                return status(404);
        }
    }

    // ----- Devices -----

    /** Finds or records the calling device; a socket (no name header) joins its token and address's latest. */
    private Device device(String token, String deviceName, String userAgent) {
        String address = PEER.get();
        String now = Instant.now().toString();
        Device found = null;
        for (Device d : devices) {
            if (d.token.equals(token) && String.valueOf(address).equals(String.valueOf(d.ipAddress))
                    && (deviceName == null || deviceName.equals(d.name))
                    && (found == null || d.lastSeenAt.compareTo(found.lastSeenAt) > 0)) found = d;
        }
        if (found == null) {
            found = new Device();
            found.id = UUID.randomUUID().toString();
            found.token = token;
            found.name = deviceName;
            found.jwtFingerprint = ByteString.encodeUtf8(token).sha256().hex().substring(0, 16);
            found.ipAddress = address;
            found.firstSeenAt = now;
            devices.add(found);
        }
        if (deviceName != null || found.userAgent == null) found.userAgent = userAgent;
        found.lastSeenAt = now;
        return found;
    }

    private Device deviceById(String id) {
        for (Device d : devices) if (d.id.equals(id)) return d;
        return null;
    }

    // ----- Runs and the agent -----

    private Run newRun(String session, String input) {
        Run run = new Run();
        run.id = UUID.randomUUID().toString();
        run.session = session == null || session.isEmpty() ? "main" : session;
        run.inputText = input;
        runs.put(run.id, run);
        sessions.computeIfAbsent(run.session, k -> new ArrayList<>()).add(run);
        return run;
    }

    private MockResponse msgAnswer(Run run, String audioUrl) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", run.id);
        out.put("status", run.state);
        if (audioUrl != null) out.put("audioUrl", audioUrl);
        return json(out);
    }

    /** Streams the reply to the run's session after the POST has answered: transcript, deltas, final, audio. */
    private void stream(Run run, String reply, boolean voice) {
        agent.execute(() -> {
            String[] words = reply.split(" ");
            try {
                Thread.sleep(3 * STEP_MS);
                synchronized (this) {
                    StoredFile upload = run.files.isEmpty() ? null : run.files.get(0);
                    if (voice) send(run.session, Map.of("type", "stt.complete", "runId", run.id,
                            "text", run.transcription, "url", upload.url));
                }
                for (int i = 1; i <= words.length; i++) {
                    Thread.sleep(STEP_MS);
                    synchronized (this) {
                        if (!run.state.equals("running")) return;
                        run.responseText = String.join(" ", List.of(words).subList(0, i));
                        run.seq = i;
                        send(run.session, Map.of("type", "chat.delta", "runId", run.id, "text", run.responseText, "seq", i));
                    }
                }
                Thread.sleep(STEP_MS);
                synchronized (this) {
                    if (!run.state.equals("running")) return;
                    StoredFile tts = null;
                    if (voice) {
                        Part wav = new Part("reply-" + run.id.substring(0, 8) + ".wav", "audio/wav", wav(reply));
                        tts = store(run.session, run, wav, "tts");
                    }
                    run.state = "done";
                    send(run.session, Map.of("type", "chat.final", "runId", run.id, "seq", run.seq,
                            "message", Map.of("content", List.of(Map.of("type", "text", "text", reply)))));
                    if (tts != null) send(run.session, Map.of("type", "chat.audio", "runId", run.id, "url", tts.url));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** A 440 Hz tone, 8 kHz 16-bit mono, lasting as long as the reply would take to speak (15 characters a second). */
    static byte[] wav(String reply) {
        int samples = 8000 * Math.max(1, reply.length()) / 15;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    // ----- Files -----

    static class Part {
        final String fileName, type;
        final byte[] bytes;

        Part(String fileName, String type, byte[] bytes) {
            this.fileName = fileName;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private StoredFile store(String session, Run run, Part part, String kind) {
        StoredFile f = new StoredFile();
        f.id = UUID.randomUUID().toString();
        f.source = kind.equals("tts") ? "gateway" : "app";
        f.fileName = part.fileName != null ? part.fileName : f.id;
        f.mimeType = part.type != null ? part.type : "application/octet-stream";
        f.kind = kind;
        f.fileSize = part.bytes.length;
        f.createdAt = Instant.now().toString();
        f.url = "/api/v1/files/" + f.id;
        f.runId = run != null ? run.id : null;
        f.session = session;
        f.bytes = part.bytes;
        files.put(f.id, f);
        if (run != null) run.files.add(f);
        return f;
    }

    private static Map<String, Part> multipart(RecordedRequest r) throws IOException {
        MediaType type = MediaType.parse(String.valueOf(r.getHeader("Content-Type")));
        String boundary = type != null ? type.parameter("boundary") : null;
        if (boundary == null) throw new IOException("not multipart");
        Map<String, Part> parts = new LinkedHashMap<>();
        try (MultipartReader reader = new MultipartReader(r.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                String partName = attribute(disposition, "name");
                if (partName != null) parts.put(partName, new Part(attribute(disposition, "filename"),
                        part.headers().get("Content-Type"), part.body().readByteArray()));
            }
        }
        return parts;
    }

    private static String attribute(String disposition, String key) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(disposition);
        return m.find() ? m.group(1) : null;
    }

    private static String text(Part part) {
        return part == null ? null : new String(part.bytes, StandardCharsets.UTF_8);
    }

    // ----- Skills -----

    /** The app's view of an installed skill, with eligible and missing worked out from what it requires. */
    private static JsonObject skillView(JsonObject skill) {
        JsonObject out = new JsonObject();
        for (String k : new String[]{"name", "description", "source", "skillKey", "emoji", "primaryEnv"}) {
            if (skill.has(k)) out.add(k, skill.get(k));
        }
        JsonObject requires = skill.has("requires") ? skill.getAsJsonObject("requires") : new JsonObject();
        JsonObject missing = new JsonObject();
        boolean eligible = true;
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        os = os.startsWith("mac") ? "darwin" : os.startsWith("win") ? "win32" : os;
        for (String kind : new String[]{"env", "config", "bins", "anyBins", "os"}) {
            JsonArray need = requires.has(kind) ? requires.getAsJsonArray(kind) : new JsonArray();
            JsonArray lacking = new JsonArray();
            for (JsonElement e : need) {
                String n = e.getAsString();
                boolean have = kind.equals("env") ? child(skill, "env").has(n)
                        : kind.equals("config") ? child(skill, "config").has(n)
                        : kind.equals("os") ? os.equals(n) : onPath(n);
                if (!have) lacking.add(n);
            }
            // One of anyBins, or one of os, is enough.
            if ((kind.equals("anyBins") || kind.equals("os")) && lacking.size() < need.size()) lacking = new JsonArray();
            eligible &= lacking.size() == 0;
            missing.add(kind, lacking);
        }
        out.addProperty("eligible", eligible);
        out.addProperty("disabled", skill.has("enabled") && !skill.get("enabled").getAsBoolean());
        out.add("missing", missing);
        return out;
    }

    private static boolean onPath(String bin) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, bin).canExecute()) return true;
        }
        return false;
    }

    private static JsonObject child(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) if (value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    // ----- Events -----

    /** One events socket of a session, as the app's EventsWebSocket opens it. */
    class Sock extends WebSocketListener {
        final String session;
        WebSocket ws;

        Sock(String session) {
            this.session = session;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (GatewayStub.this) {
                ws = webSocket;
                sockets.add(this);
                webSocket.send(gson.toJson(Map.of("type", "status", "gateway", "connected")));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            drop();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            drop();
        }

        private void drop() {
            synchronized (GatewayStub.this) {
                sockets.remove(this);
            }
        }
    }

    private int send(String session, Object event) {
        String text = gson.toJson(event);
        int n = 0;
        for (Sock k : sockets) {
            if (k.session.equals(session) && k.ws.send(text)) n++;
        }
        return n;
    }

    // ----- Helpers -----

    private MockResponse json(Object body) {
        return json(200, body);
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(gson.toJson(body));
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    private JsonObject body(RecordedRequest r) {
        JsonObject o = gson.fromJson(r.getBody().readUtf8(), JsonObject.class);
        return o != null ? o : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String param(HttpUrl u, String key, String fallback) {
        return param(u.queryParameter(key), fallback);
    }

    private static String param(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static int limit(HttpUrl u) {
        return Integer.parseInt(param(u, "limit", "50"));
    }

    private static <T> List<T> last(List<T> list, int n) {
        return new ArrayList<>(list.subList(Math.max(0, list.size() - n), list.size()));
    }

    private static Map<String, Object> message(String role, String text) {
        return Map.of("role", role, "content", List.of(Map.of("type", "text", "text", text)));
    }

    /** Server sockets whose accepted sockets note their peer's address for the thread that serves them. */
    static class PeerNotingFactory extends ServerSocketFactory {
        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    Socket socket = new Socket() {
                        @Override
                        public InputStream getInputStream() throws IOException {
                            PEER.set(getInetAddress().getHostAddress());
                            return super.getInputStream();
                        }
                    };
                    implAccept(socket);
                    return socket;
                }
            };
        }

        @Override
        public ServerSocket createServerSocket(int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
            throw new UnsupportedOperationException();
        }
    }
}
