/*
 * Wraps the server's REST API for an Android app, running each blocking OkHttp call on a cached
 * thread pool and posting the outcome back to the main looper. Most public methods follow one
 * path: build a request (most through authRequest, which adds the token and device headers),
 * execute it, parse the JSON with the shared Gson instance, then post exactly one of onSuccess or
 * onError through mainHandler. The mutable baseUrl and token are read when each task builds its
 * request, so setBaseUrl and setToken affect later calls without rebuilding the client.
 * resolveBaseUrl only reports the redirect-resolved URL and leaves storing it to the caller
 * through setBaseUrl. Uploads and downloads can also report byte progress, posted on the main
 * thread like the other callbacks.
 */
package com.melvoza.goclaw.net;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvoza.goclaw.model.DeviceItem;
import com.melvoza.goclaw.model.FileItem;
import com.melvoza.goclaw.model.MsgResponse;
import com.melvoza.goclaw.model.SessionInfo;
import com.melvoza.goclaw.model.SkillItem;
import com.melvoza.goclaw.model.StatusResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * HTTP client for the server API. Callbacks are delivered on the main thread.
 */
public class ClawdioClient {
    private static final String TAG = "ClawdioClient";

    /**
     * Prefix of every request URL; paths starting with a slash are appended directly, which is why
     * resolveBaseUrl strips a trailing slash before reporting a URL.
     */
    private String baseUrl;
    /**
     * Sent verbatim as the Authorization header value by authRequest, with no scheme prefix added;
     * the health check, gateway status, downloads and redirect resolution never send it.
     */
    private String token;
    /**
     * One client shared by all calls: 10 seconds to connect and 60 seconds per read or write, so a
     * slow server reply can stall up to a minute between bytes before the call fails into onError.
     */
    private final OkHttpClient http;
    /**
     * Shared for both serializing request bodies and parsing replies.
     */
    private final Gson gson = new Gson();
    /**
     * A cached pool has no thread limit, so calls run concurrently rather than in submission
     * order, and their callbacks can arrive in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every onSuccess, onError and onProgress goes through this handler, so callers can update UI
     * directly inside callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each request method posts one of these two per call; onError gets either "HTTP " plus the
     * status code or an exception message, which can be null for exceptions created without a
     * message.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * bytesWritten is cumulative, not the size of the latest chunk; totalBytes is the declared
     * body length and is -1 when the length is unknown.
     */
    public interface ProgressCallback {
        void onProgress(long bytesWritten, long totalBytes);
    }

    /**
     * Only stores the values and configures timeouts; no network activity happens until a request
     * method runs.
     */
    public ClawdioClient(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Resolve the relay base URL by following redirects.
     * Reports the final URL (without trailing slash).
     */
    public void resolveBaseUrl(Callback<String> cb) {
        // execute() blocks, so it must stay off the main thread; every request method below uses
        // the executor for the same reason.
        executor.execute(() -> {
            try {
                // GET the relay URL and let OkHttp follow redirects.
                // The final URL after redirects is the resolved URL.
                Request req = new Request.Builder()
                        .url(baseUrl)
                        .build();
                // The body is never read; after OkHttp follows redirects, res.request() is the
                // last request in the chain, and its URL is the result.
                try (Response res = http.newCall(req).execute()) {
                    String finalUrl = res.request().url().toString();
                    
                    // Strip trailing slash
                    if (finalUrl.endsWith("/")) {
                        // Without this, later concatenation would produce a double slash, for
                        // example a final path ending in /x/ plus "/api/v1/sessions" would give
                        // /x//api/v1/sessions instead of /x/api/v1/sessions.
                        finalUrl = finalUrl.substring(0, finalUrl.length() - 1);
                    }
                    
                    String resolved = finalUrl;
                    // Affects only the log message; the resolved value is reported either way.
                    if (!resolved.equals(baseUrl)) {
                        Log.d(TAG, "Resolved relay: " + baseUrl + " -> " + resolved);
                    } else {
                        Log.d(TAG, "No redirect, using original: " + baseUrl);
                    }
                    // Only reported; baseUrl stays unchanged until the caller passes this value to
                    // setBaseUrl.
                    mainHandler.post(() -> cb.onSuccess(resolved));
                }
            } catch (Exception e) {
                // Covers network IOExceptions and the IllegalArgumentException that url() throws
                // when baseUrl cannot be parsed.
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** Update base URL */
    public void setBaseUrl(String url) {
        // Read by each task when it builds its request, so a call submitted earlier that has not
        // yet built its request also uses the new value.
        this.baseUrl = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getToken() {
        return token;
    }

    // ----- Request builder -----

    private Request.Builder authRequest(String path) {
        // path must begin with "/" and may carry a query string, because it is concatenated onto
        // baseUrl as is; for example a baseUrl ending in /relay plus "/api/v1/sessions" gives a
        // URL ending in /relay/api/v1/sessions.
        String url = baseUrl + path;
        Log.d(TAG, "API request: " + url);
        // Authorization carries the raw token; X-Device-Name joins manufacturer and model with a
        // space, so the server receives the device identity on every authenticated call.
        return new Request.Builder()
                .url(url)
                .header("Authorization", token)
                .header("X-Device-Name", Build.MANUFACTURER + " " + Build.MODEL);
    }

    // ----- Health check -----

    public void checkHealth(Callback<Boolean> cb) {
        executor.execute(() -> {
            try {
                // Unauthenticated; any 2xx counts as healthy and any other status reports false
                // through onSuccess, so onError means only that no response arrived.
                Request req = new Request.Builder()
                        .url(baseUrl + "/health")
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    boolean ok = res.isSuccessful();
                    mainHandler.post(() -> cb.onSuccess(ok));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Send text -----

    public void sendText(String session, String text, String idempotencyKey, Callback<MsgResponse> cb) {
        executor.execute(() -> {
            try {
                // Gson omits null fields by default, so a null idempotencyKey is left out of the
                // JSON rather than sent as null.
                String json = gson.toJson(new TextRequest(session, text, idempotencyKey));
                RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
                Request req = authRequest("/api/v1/msg/text")
                        .post(body)
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    // The response must still be open here because handleResponse reads the body;
                    // the try-with-resources closes it afterwards.
                    handleResponse(res, MsgResponse.class, cb);
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Send voice audio -----

    public void sendVoice(String session, File audioFile, Callback<MsgResponse> cb) {
        executor.execute(() -> {
            try {
                // Only a name ending in lowercase ".wav" selects audio/wav; every other name, for
                // example "clip.WAV" or "clip.m4a", is sent as audio/3gpp.
                String mimeType = audioFile.getName().endsWith(".wav") ? "audio/wav" : "audio/3gpp";
                RequestBody fileBody = RequestBody.create(audioFile, MediaType.parse(mimeType));
                // The audio goes in the part named "speech" with its original file name, and the
                // session goes as a plain form field.
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("speech", audioFile.getName(), fileBody)
                        .addFormDataPart("session", session)
                        .build();
                Request req = authRequest("/api/v1/msg/voice")
                        .post(body)
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    handleResponse(res, MsgResponse.class, cb);
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Send file -----

    public void sendFile(String session, File file, String mimeType, String message, Callback<MsgResponse> cb) {
        executor.execute(() -> {
            try {
                // MediaType.parse returns null for a malformed mimeType, in which case the file
                // part is sent without a Content-Type.
                RequestBody fileBody = RequestBody.create(file, MediaType.parse(mimeType));
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(), fileBody)
                        .addFormDataPart("session", session);
                // A null message and an empty one both leave the field out entirely, so the server
                // receives the same request for either.
                if (message != null && !message.isEmpty()) {
                    builder.addFormDataPart("message", message);
                }
                Request req = authRequest("/api/v1/msg/file")
                        .post(builder.build())
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    handleResponse(res, MsgResponse.class, cb);
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Upload file to server -----

    public static class UploadResponse {
        /**
         * Filled by Gson from the upload reply's id and url keys; keys absent from the reply stay
         * null.
         */
        public String id;
        public String url;
    }

    /**
     * Upload a file to the server. Returns file ID + URL.
     */
    public void uploadFile(String session, File file, String mimeType, Callback<UploadResponse> cb) {
        // Passing null for the progress listener makes the other overload send the multipart body
        // unwrapped.
        uploadFile(session, file, mimeType, null, cb);
    }

    /**
     * Upload a file to the server with optional progress reporting.
     */
    public void uploadFile(String session, File file, String mimeType, ProgressCallback progressCb, Callback<UploadResponse> cb) {
        executor.execute(() -> {
            try {
                RequestBody fileBody = RequestBody.create(file, MediaType.parse(mimeType));
                RequestBody baseBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(), fileBody)
                        .addFormDataPart("session", session)
                        .build();

                RequestBody body;
                // Wrapping only when a listener exists avoids posting a main-thread message for
                // every write when nobody listens.
                if (progressCb != null) {
                    body = new ProgressRequestBody(baseBody, progressCb, mainHandler);
                } else {
                    body = baseBody;
                }

                Request req = authRequest("/api/v1/files/upload")
                        .post(body)
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    handleResponse(res, UploadResponse.class, cb);
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /** RequestBody wrapper that reports upload progress */
    private static class ProgressRequestBody extends RequestBody {
        /**
         * The multipart body whose bytes are actually sent; this wrapper only counts them on the
         * way through.
         */
        private final RequestBody delegate;
        private final ProgressCallback callback;
        /**
         * Progress posts go through this handler, so onProgress runs on the main thread even
         * though writeTo runs on the OkHttp calling thread.
         */
        private final Handler handler;

        ProgressRequestBody(RequestBody delegate, ProgressCallback callback, Handler handler) {
            this.delegate = delegate;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // For a multipart body this is the full length, including part headers and boundaries,
            // so the progress total is somewhat larger than the file size.
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Computed once before writing, so every progress event carries the same total.
            long totalBytes = contentLength();
            // Intercepts each chunk on its way to the real network sink so the count can grow as
            // data leaves.
            ForwardingSink forwardingSink = new ForwardingSink(sink) {
                long bytesWritten = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Counted after super.write returns, so reported bytes are only those already
                    // handed to the underlying sink.
                    super.write(source, byteCount);
                    bytesWritten += byteCount;
                    // Copied into a local so each posted lambda keeps the count at post time
                    // instead of reading the field after later writes have changed it.
                    long written = bytesWritten;
                    // One main-thread post per write call, so a large upload produces many posts;
                    // the final one carries bytesWritten equal to totalBytes.
                    handler.post(() -> callback.onProgress(written, totalBytes));
                }
            };
            // The delegate writes into this buffered sink, which pushes full segments down into
            // the counting sink as they fill.
            BufferedSink bufferedSink = Okio.buffer(forwardingSink);
            delegate.writeTo(bufferedSink);
            // Without this flush the last partly filled segment would stay in the buffer, the
            // request body would be cut short and the final progress event would never fire.
            bufferedSink.flush();
        }
    }

    // ----- Get status -----

    public void getStatus(String id, Callback<StatusResponse> cb) {
        executor.execute(() -> {
            try {
                // Fetches the state of one message; the id is placed between "/msg/" and "/status"
                // as given.
                Request req = authRequest("/api/v1/msg/" + id + "/status").build();
                try (Response res = http.newCall(req).execute()) {
                    handleResponse(res, StatusResponse.class, cb);
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- History -----

    public static class HistoryResponse {
        /**
         * Kept as an untyped JsonElement, so any JSON shape the server sends for messages parses
         * without error and the caller decides how to read it.
         */
        public String session;
        public com.google.gson.JsonElement messages;
    }

    public void getHistory(String session, int limit, Callback<HistoryResponse> cb) {
        executor.execute(() -> {
            try {
                // The query is built by concatenation; for example session "main" and limit 50
                // give /api/v1/history?session=main&limit=50.
                Request req = authRequest("/api/v1/history?session=" + session + "&limit=" + limit).build();
                try (Response res = http.newCall(req).execute()) {
                    handleResponse(res, HistoryResponse.class, cb);
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Sessions -----

    public void listSessions(Callback<List<SessionInfo>> cb) {
        executor.execute(() -> {
            try {
                Request req = authRequest("/api/v1/sessions").build();
                try (Response res = http.newCall(req).execute()) {
                    // List endpoints check the status themselves instead of using handleResponse,
                    // because that method takes a plain Class and cannot express a generic List
                    // type; the TypeToken below carries it instead.
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    // string() reads the whole body into memory and consumes it, so the body
                    // cannot be read a second time.
                    String body = res.body().string();
                    Type listType = new TypeToken<List<SessionInfo>>(){}.getType();
                    // An empty body or a JSON null yields a null list passed to onSuccess; a body
                    // that is not an array makes Gson throw, which ends in onError.
                    List<SessionInfo> sessions = gson.fromJson(body, listType);
                    mainHandler.post(() -> cb.onSuccess(sessions));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Delete session -----

    public void deleteSession(String key, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                // key is appended to the path as given, and the DELETE carries no body.
                Request req = authRequest("/api/v1/sessions/" + key).delete().build();
                try (Response res = http.newCall(req).execute()) {
                    // The body is not read; onSuccess receives null because the result type is
                    // Void.
                    if (res.isSuccessful() || res.code() == 204) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- List files -----

    public void listFiles(String session, Callback<List<FileItem>> cb) {
        executor.execute(() -> {
            try {
                // Same pattern as listSessions, with the session passed as a query parameter and
                // the reply parsed as a list of FileItem.
                Request req = authRequest("/api/v1/files/list?session=" + session).build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    Type listType = new TypeToken<List<FileItem>>(){}.getType();
                    List<FileItem> files = gson.fromJson(body, listType);
                    mainHandler.post(() -> cb.onSuccess(files));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Download file -----

    /** Resolve a relative URL path like /api/v1/files/xxx to a full URL */
    public String fileUrl(String relativePath) {
        // A null path maps to an empty string rather than to baseUrl; anything starting with
        // "http" covers both http and https and is returned unchanged; everything else is
        // prefixed, so "/api/v1/files/abc" becomes baseUrl followed by "/api/v1/files/abc".
        if (relativePath == null) return "";
        if (relativePath.startsWith("http")) return relativePath;
        return baseUrl + relativePath;
    }

    public void downloadFile(String url, File dest, Callback<File> cb) {
        executor.execute(() -> {
            try {
                // Resolve relative URLs to full URLs
                String fullUrl = url.startsWith("http") ? url : baseUrl + url;
                // Built without authRequest, so downloads send neither the Authorization header
                // nor the device name.
                Request req = new Request.Builder()
                        .url(fullUrl)
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    // writeAll streams the body to disk without holding it in memory; dest is
                    // created or overwritten, and a transfer that fails partway leaves whatever
                    // bytes were already written.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(dest))) {
                        sink.writeAll(res.body().source());
                    }
                    mainHandler.post(() -> cb.onSuccess(dest));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * Same URL rule and headers as downloadFile, but copies in fixed-size chunks so progress can
     * be reported after each read.
     */
    public void downloadFileWithProgress(String url, File dest, ProgressCallback progressCb, Callback<File> cb) {
        executor.execute(() -> {
            try {
                String fullUrl = url.startsWith("http") ? url : baseUrl + url;
                Request req = new Request.Builder().url(fullUrl).build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    // -1 when the server sends no Content-Length, in which case onProgress
                    // receives -1 as its total.
                    long totalBytes = res.body().contentLength();
                    // Not closed separately; closing the Response in the enclosing try releases
                    // this stream.
                    InputStream in = res.body().byteStream();
                    try (FileOutputStream out = new FileOutputStream(dest)) {
                        // Progress is posted at most once per read; reads can return fewer than
                        // 8192 bytes, so a 1,048,576-byte file yields at least 128 posts.
                        byte[] buf = new byte[8192];
                        long bytesRead = 0;
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            bytesRead += len;
                            // A final copy is needed so the lambda captures this iteration's count
                            // rather than the changing loop variable.
                            final long written = bytesRead;
                            if (progressCb != null) {
                                mainHandler.post(() -> progressCb.onProgress(written, totalBytes));
                            }
                        }
                    }
                    // Posted after the output stream's try block has closed the file, so the
                    // callback sees the complete file on disk.
                    mainHandler.post(() -> cb.onSuccess(dest));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Delete file -----

    public void deleteFile(String fileId, Callback<Boolean> cb) {
        executor.execute(() -> {
            try {
                Request req = authRequest("/api/v1/files/" + fileId).delete().build();
                try (Response res = http.newCall(req).execute()) {
                    // onSuccess is only ever called with true here; every failure arrives through
                    // onError.
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(true));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Pair info -----

    public void getPairInfo(Callback<JsonObject> cb) {
        executor.execute(() -> {
            try {
                // Returns the reply as a raw JsonObject, leaving its fields for the caller to
                // interpret.
                Request req = authRequest("/api/v1/pair-info").build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    // An empty body yields null passed to onSuccess; a top-level array or
                    // primitive makes the parse throw, which ends in onError.
                    JsonObject obj = gson.fromJson(body, JsonObject.class);
                    mainHandler.post(() -> cb.onSuccess(obj));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Runs -----

    public static class RunItem {
        /**
         * Gson fills these fields by matching JSON keys to field names; keys absent from the reply
         * leave the fields null.
         */
        public String id;
        public String state;
        public String inputText;
        public String responseText;
        public String createdAt;
        /**
         * Null when the reply has no files key, so callers must check it before iterating.
         */
        public List<RunFile> files;

        public static class RunFile {
            public String id;
            public String fileName;
            public String kind;
            /**
             * Left at 0 when the key is absent, because Gson does not set missing primitive
             * fields.
             */
            public long fileSize;
            public String mimeType;
            public String url;
        }
    }

    public void getRuns(String session, int limit, Callback<List<RunItem>> cb) {
        executor.execute(() -> {
            try {
                // Same query-string pattern as getHistory, parsed as a list of RunItem through a
                // TypeToken.
                Request req = authRequest("/api/v1/runs?session=" + session + "&limit=" + limit).build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    Type listType = new TypeToken<List<RunItem>>(){}.getType();
                    List<RunItem> runs = gson.fromJson(body, listType);
                    mainHandler.post(() -> cb.onSuccess(runs));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Skills -----

    public void getSkills(Callback<List<SkillItem>> cb) {
        executor.execute(() -> {
            try {
                Request req = authRequest("/api/v1/skills").build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    // Parsed as a generic element first because two reply shapes are accepted and
                    // need checking before conversion.
                    com.google.gson.JsonElement root = gson.fromJson(body, com.google.gson.JsonElement.class);
                    
                    // Parse response to JsonArray
                    com.google.gson.JsonArray arr = null;
                    // An object with a "skills" array and a bare array are both accepted; any
                    // other shape, including a "skills" value that is not an array, gives an empty
                    // list instead of an error.
                    if (root != null && root.isJsonObject()) {
                        com.google.gson.JsonElement el = root.getAsJsonObject().get("skills");
                        if (el != null && el.isJsonArray()) {
                            arr = el.getAsJsonArray();
                        }
                    } else if (root != null && root.isJsonArray()) {
                        arr = root.getAsJsonArray();
                    }
                    
                    // Parse entries into SkillItem objects
                    List<SkillItem> skills = new ArrayList<>();
                    if (arr != null) {
                        for (com.google.gson.JsonElement el : arr) {
                            // Entries that are not objects are skipped without notice.
                            if (el != null && el.isJsonObject()) {
                                try {
                                    // A malformed entry, for example "eligible" given as an
                                    // object, makes getAsBoolean throw; the catch drops only that
                                    // entry and keeps the rest.
                                    SkillItem item = parseInstalledSkill(el.getAsJsonObject());
                                    skills.add(item);
                                } catch (Exception e) {
                                    // Skip invalid skill items
                                }
                            }
                        }
                    }
                    // Never null: a reply with no usable entries still reaches onSuccess as an
                    // empty list.
                    mainHandler.post(() -> cb.onSuccess(skills));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * Converts one skill object into a SkillItem; string fields come from getStr, so an absent,
     * null or non-primitive value leaves the field null.
     */
    private SkillItem parseInstalledSkill(JsonObject obj) {
        SkillItem item = new SkillItem();
        item.name = getStr(obj, "name");
        item.description = getStr(obj, "description");
        item.source = getStr(obj, "source");
        item.skillKey = getStr(obj, "skillKey");
        item.emoji = getStr(obj, "emoji");
        
        com.google.gson.JsonElement el;
        el = obj.get("eligible");
        // Absent or JSON null counts as false; a string primitive is parsed with
        // Boolean.parseBoolean, so "true" gives true while "yes" or the number 1 give false.
        item.eligible = el != null && !el.isJsonNull() && el.getAsBoolean();
        el = obj.get("disabled");
        item.disabled = el != null && !el.isJsonNull() && el.getAsBoolean();
        
        // Parse missing requirements
        el = obj.get("missing");
        // The missing lists are set only when "missing" is an object; otherwise they keep whatever
        // values SkillItem starts with.
        if (el != null && el.isJsonObject()) {
            item.missing = new ArrayList<>();
            JsonObject m = el.getAsJsonObject();
            
            // Collect all missing items into flat list
            for (Map.Entry<String, com.google.gson.JsonElement> entry : m.entrySet()) {
                com.google.gson.JsonElement v = entry.getValue();
                if (v != null && v.isJsonArray()) {
                    var arr = v.getAsJsonArray();
                    for (com.google.gson.JsonElement mi : arr) {
                        if (mi != null && mi.isJsonPrimitive()) {
                            item.missing.add(mi.getAsString());
                        }
                    }
                }
            }
            
            // Parse individual categories
            item.missingConfig = parseStringArray(m, "config");
            item.missingEnv = parseStringArray(m, "env");
            item.missingBins = parseStringArray(m, "bins");
            item.missingOs = parseStringArray(m, "os");
            // anyBins maps to missingBins too
            List<String> anyBins = parseStringArray(m, "anyBins");
            if (anyBins != null && !anyBins.isEmpty()) {
                if (item.missingBins == null) {
                    // When bins gave nothing, the anyBins list itself becomes missingBins.
                    item.missingBins = anyBins;
                } else {
                    // parseStringArray returns a new ArrayList, so appending in place is possible;
                    // for example bins ["a"] and anyBins ["b"] give missingBins ["a", "b"].
                    item.missingBins.addAll(anyBins);
                }
            }
        }
        
        item.primaryEnv = getStr(obj, "primaryEnv");
        
        return item;
    }

    /**
     * Numbers and booleans come back in string form, for example 3 gives "3"; objects, arrays,
     * null and absent keys give null.
     */
    private static String getStr(JsonObject obj, String key) {
        com.google.gson.JsonElement el = obj.get(key);
        return (el != null && !el.isJsonNull() && el.isJsonPrimitive()) ? el.getAsString() : null;
    }

    /**
     * Returns null rather than an empty list: a missing key, a non-array value and an array with
     * no primitive items all give null.
     */
    private static List<String> parseStringArray(JsonObject obj, String key) {
        com.google.gson.JsonElement el = obj.get(key);
        if (el == null || !el.isJsonArray()) return null;
        List<String> list = new ArrayList<>();
        for (com.google.gson.JsonElement item : el.getAsJsonArray()) {
            if (item != null && item.isJsonPrimitive()) {
                list.add(item.getAsString());
            }
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * A null or empty cursor requests the catalogue's first page; any other cursor is appended as
     * the value of the cursor parameter.
     */
    public void getSkillsCatalogue(String cursor, Callback<JsonObject> cb) {
        executor.execute(() -> {
            try {
                String path = "/api/v1/skills/catalogue";
                if (cursor != null && !cursor.isEmpty()) {
                    path += "?cursor=" + cursor;
                }
                Request req = authRequest(path).build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    JsonObject obj = gson.fromJson(body, JsonObject.class);
                    mainHandler.post(() -> cb.onSuccess(obj));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void searchSkills(String query, Callback<JsonObject> cb) {
        executor.execute(() -> {
            try {
                // URLEncoder applies form encoding, so for example "web search" is sent as
                // q=web+search and reserved characters such as & are escaped.
                String q = query != null ? URLEncoder.encode(query, "UTF-8") : null;
                Request req = authRequest("/api/v1/skills/search?q=" + q).build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    JsonObject obj = gson.fromJson(body, JsonObject.class);
                    mainHandler.post(() -> cb.onSuccess(obj));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    /**
     * The updates map becomes the JSON object body of a PUT; for example a map holding
     * enabled=false is sent as {"enabled":false}.
     */
    public void updateSkill(String key, Map<String, Object> updates, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                String json = gson.toJson(updates);
                RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
                Request req = authRequest("/api/v1/skills/" + key).put(body).build();
                try (Response res = http.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Gateway status -----

    public void checkGatewayStatus(Callback<Boolean> cb) {
        executor.execute(() -> {
            try {
                // Unauthenticated, like the health check.
                Request req = new Request.Builder()
                        .url(baseUrl + "/api/v1/gateway/status")
                        .build();
                try (Response res = http.newCall(req).execute()) {
                    // A non-2xx reply and any exception both report false through onSuccess, so
                    // this method never calls onError.
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(false));
                        return;
                    }
                    String body = res.body().string();
                    JsonObject obj = gson.fromJson(body, JsonObject.class);
                    // A missing "connected" key counts as false; a JSON null value makes
                    // getAsBoolean throw, and the catch below turns that into false as well.
                    boolean connected = obj.has("connected") && obj.get("connected").getAsBoolean();
                    mainHandler.post(() -> cb.onSuccess(connected));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onSuccess(false));
            }
        });
    }

    // ----- Abort in-progress message -----

    public void abortMessage(String runId, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                // The abort endpoint is called with POST and an empty JSON object as body.
                RequestBody body = RequestBody.create("{}", MediaType.parse("application/json"));
                Request req = authRequest("/api/v1/msg/" + runId + "/abort").post(body).build();
                // The status is ignored: even a 4xx or 5xx reply reports success, and only a
                // failure to get any response reaches onError.
                try (Response res = http.newCall(req).execute()) {
                    // Best-effort; don't check success
                    mainHandler.post(() -> cb.onSuccess(null));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Install skill -----

    public void installSkill(String key, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                // POST with an empty JSON object as body
                RequestBody body = RequestBody.create("{}", MediaType.parse("application/json"));
                // key is inserted into the path before "/install" as given.
                Request req = authRequest("/api/v1/skills/" + key + "/install").post(body).build();
                try (Response res = http.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Push notification token registration -----

    public void registerPushToken(String fcmToken, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                // Sends {"fcmToken": value} to register this device for push delivery.
                String json = gson.toJson(Collections.singletonMap("fcmToken", fcmToken));
                RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
                Request req = authRequest("/api/v1/push/register").post(body).build();
                try (Response res = http.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void unregisterPushToken(String fcmToken, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                String json = gson.toJson(Collections.singletonMap("fcmToken", fcmToken));
                RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
                // Same endpoint and body as registration, but sent as DELETE, which OkHttp allows
                // to carry a body.
                Request req = authRequest("/api/v1/push/register").delete(body).build();
                try (Response res = http.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Device Management -----

    public void getDevices(Callback<List<DeviceItem>> cb) {
        executor.execute(() -> {
            try {
                Request req = authRequest("/api/v1/devices").build();
                try (Response res = http.newCall(req).execute()) {
                    if (!res.isSuccessful()) {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                        return;
                    }
                    String body = res.body().string();
                    Type listType = new TypeToken<List<DeviceItem>>(){}.getType();
                    List<DeviceItem> devices = gson.fromJson(body, listType);
                    mainHandler.post(() -> cb.onSuccess(devices));
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void blockDevice(String id, String reason, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                // A null reason sends an empty JSON object instead of a reason field.
                String json = reason != null ? gson.toJson(Collections.singletonMap("reason", reason)) : "{}";
                RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
                Request req = authRequest("/api/v1/devices/" + id + "/block").post(body).build();
                try (Response res = http.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void unblockDevice(String id, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                // DELETE on the same "/block" path that blockDevice POSTs to, with no body.
                Request req = authRequest("/api/v1/devices/" + id + "/block").delete().build();
                try (Response res = http.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public void deleteDevice(String id, Callback<Void> cb) {
        executor.execute(() -> {
            try {
                Request req = authRequest("/api/v1/devices/" + id).delete().build();
                try (Response res = http.newCall(req).execute()) {
                    // Any 2xx counts as success, 204 No Content included; the body is not read.
                    if (res.isSuccessful() || res.code() == 204) {
                        mainHandler.post(() -> cb.onSuccess(null));
                    } else {
                        mainHandler.post(() -> cb.onError("HTTP " + res.code()));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    // ----- Internal helpers -----

    private <T> void handleResponse(Response res, Class<T> clazz, Callback<T> cb) throws IOException {
        // Used for replies that map to a plain Class; must be called while the response is open,
        // because string() reads and consumes the body.
        if (!res.isSuccessful()) {
            String err = "HTTP " + res.code();
            mainHandler.post(() -> cb.onError(err));
            return;
        }
        // IOExceptions from reading and Gson's parse exceptions propagate to the caller's catch,
        // which posts onError, so each call still gets exactly one callback.
        String body = res.body().string();
        // An empty body yields null, which is passed to onSuccess.
        T result = gson.fromJson(body, clazz);
        mainHandler.post(() -> cb.onSuccess(result));
    }

    // ----- DTOs -----

    private static class TextRequest {
        /**
         * Field names double as the JSON keys of the text request: session, text and
         * idempotencyKey.
         */
        String session;
        String text;
        String idempotencyKey;
        /**
         * The key parameter is stored as idempotencyKey, the name under which it is serialized.
         */
        TextRequest(String session, String text, String key) {
            this.session = session;
            this.text = text;
            this.idempotencyKey = key;
        }
    }
}
