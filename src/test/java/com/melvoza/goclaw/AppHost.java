package com.melvoza.goclaw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.melvoza.goclaw.audio.RecordingService;
import com.melvoza.goclaw.bt.MediaButtonService;
import com.melvoza.goclaw.util.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Does for the app what Android does and Robolectric does not: starts the manifest's Firebase
 * provider, answers bindService with the real services, and grants the microphone as a user
 * would. Used by the tests and by {@link Start}.
 */
public final class AppHost {

    public static ServiceController<RecordingService> recording;
    public static ServiceController<MediaButtonService> mediaButtons;

    private AppHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void prepare() {
        Application app = app();
        // A new process starts with FileProvider's path cache empty; this sandbox keeps the one
        // of an earlier test, whose data dir is gone.
        try {
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                app.getPackageName() + ".firebaseinitprovider");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // The services of an earlier test in this sandbox go first: a media session's id is
        // unique in the process.
        if (recording != null) recording.destroy();
        if (mediaButtons != null) mediaButtons.destroy();
        recording = Robolectric.buildService(RecordingService.class).create();
        mediaButtons = Robolectric.buildService(MediaButtonService.class).create();
        answerBind(app, RecordingService.class, recording.get().onBind(new Intent()));
        answerBind(app, MediaButtonService.class, mediaButtons.get().onBind(new Intent()));
    }

    private static void answerBind(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Stores a pairing whose relay is the gateway itself (no redirect). */
    public static Prefs pair(String baseUrl, String token) {
        String url = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        Prefs prefs = new Prefs(app());
        prefs.setRelayUrl(url);
        prefs.setServerUrl(url);
        prefs.setToken(token);
        return prefs;
    }

    public static ActivityController<MainActivity> launch() {
        return launch(new Intent(app(), MainActivity.class));
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A stream of this text that keeps, in readOn[0], the thread that last read it. */
    public static java.io.InputStream streamNotingItsReader(String text, Thread[] readOn) {
        return new java.io.ByteArrayInputStream(text.getBytes()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                readOn[0] = Thread.currentThread();
                return super.read(b, off, len);
            }
        };
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * A MockWebServer standing in for the gateway: a path that starts with a key of
     * {@link #answers} gets that answer; else the events path upgrades to a WebSocket whose server
     * side is kept for {@link #send}, list paths get "[]" and others "{}".
     */
    public static final class Gateway extends Dispatcher {
        public final MockWebServer server = new MockWebServer();
        public final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
        public volatile WebSocket socket;

        public Gateway() throws IOException {
            server.setDispatcher(this);
            server.start();
        }

        public String url() {
            String url = server.url("/").toString();
            return url.substring(0, url.length() - 1);
        }

        public Gateway answer(String pathPrefix, String json) {
            answers.put(pathPrefix, new MockResponse().setBody(json));
            return this;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            MockResponse best = null;
            int bestLength = -1;
            for (Map.Entry<String, MockResponse> e : answers.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
            }
            if (best != null) return best;
            if (path.startsWith("/api/v1/events")) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        socket = webSocket;
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, null);
                    }
                });
            }
            boolean list = path.startsWith("/api/v1/runs") || path.startsWith("/api/v1/sessions")
                    || path.startsWith("/api/v1/files/list") || path.startsWith("/api/v1/devices");
            return new MockResponse().setBody(list ? "[]" : "{}");
        }

        /** Sends one event frame to the app once its events socket is open. */
        public void send(String json) {
            waitFor("the events socket", () -> socket != null);
            socket.send(json);
        }

        /** Takes recorded requests until one has this method and path prefix. */
        public RecordedRequest take(String method, String pathPrefix) throws InterruptedException {
            RecordedRequest r;
            while ((r = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)) != null) {
                if (r.getMethod().equals(method) && r.getPath().startsWith(pathPrefix)) return r;
            }
            fail("no " + method + " " + pathPrefix);
            return null;
        }
    }
}
