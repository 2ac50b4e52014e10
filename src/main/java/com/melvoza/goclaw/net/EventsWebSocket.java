/*
 * Keeps one OkHttp WebSocket open to the event stream of a chosen session. It decodes each text
 * frame into a WsEvent and posts events and connection changes to a listener on the main thread.
 * connect and switchSession reset the backoff and open a socket. A close or failure schedules a
 * retry on the main handler with a doubling delay, and a 403 on upgrade stops retries. The socket
 * field is read and replaced under the instance lock by OkHttp callback threads and the main
 * thread alike.
 */
package com.melvoza.goclaw.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.melvoza.goclaw.model.WsEvent;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class EventsWebSocket {
    private static final String TAG = "EventsWS";
    private static final int MAX_RECONNECT_DELAY = 30_000;

    private final OkHttpClient http;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Marks the pending retry, which a new connect or a disconnect takes off the queue. */
    private final Object reconnectToken = new Object();

    /**
     * Always the latest socket. Callbacks compare against it, so events from replaced or cancelled
     * sockets are dropped.
     */
    private WebSocket ws;
    private String baseUrl;
    private String token;
    private String session;
    private EventListener listener;
    /**
     * Cleared by disconnect and by a 403 failure; connect and switchSession set it again.
     */
    private boolean shouldReconnect = true;
    /**
     * Milliseconds before the next retry; reset to 1000 by connect, switchSession and a successful
     * open.
     */
    private int reconnectDelay = 1000;

    public interface EventListener {
        void onEvent(WsEvent event);

        void onConnected();

        void onDisconnected();

        void onError(String error);

        default void onAuthFailed() {
        }
    }

    public EventsWebSocket(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
        this.session = "main";
        // The 30-second ping lets a connection that stops answering surface through onFailure and
        // the retry path.
        this.http = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void connect(String session) {
        this.session = session;
        this.shouldReconnect = true;
        this.reconnectDelay = 1000;
        doConnect();
    }

    private synchronized void doConnect() {
        // Cancelling first keeps a single live socket. The old socket's late callbacks are dropped
        // by the isCurrent checks.
        mainHandler.removeCallbacksAndMessages(reconnectToken);
        if (ws != null) {
            ws.cancel();
        }

        String wsUrl = baseUrl.replace("http://", "ws://").replace("https://", "wss://")
                + "/api/v1/events?token=" + token + "&session=" + session;

        Request req = new Request.Builder().url(wsUrl).build();

        ws = http.newWebSocket(req, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Ignore callbacks from stale WebSocket instances so that only
                // the current connection drives reconnects
                if (!isCurrent(webSocket))
                    return;
                Log.d(TAG, "Connected to " + session);
                // A successful open resets the backoff, so the next drop retries after one second.
                reconnectDelay = 1000;
                if (listener != null) {
                    mainHandler.post(() -> listener.onConnected());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (!isCurrent(webSocket))
                    return;
                try {
                    // A frame that Gson cannot parse is logged and dropped, and the connection
                    // stays open.
                    WsEvent event = gson.fromJson(text, WsEvent.class);
                    if (listener != null) {
                        mainHandler.post(() -> listener.onEvent(event));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Parse error: " + e.getMessage());
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (!isCurrent(webSocket))
                    return;
                Log.d(TAG, "Closed: " + reason);
                if (listener != null) {
                    mainHandler.post(() -> listener.onDisconnected());
                }
                // A server-side close retries too. A close started by disconnect never gets here,
                // because ws is already null.
                scheduleReconnect();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!isCurrent(webSocket))
                    return;
                // HTTP 403 during the WebSocket upgrade means authentication was rejected
                int code = response != null ? response.code() : 0;
                Log.e(TAG, "WS failure: " + t.getMessage() + " (HTTP " + code + ")");
                // Only a 403 counts as rejected auth. Network errors without a response (code 0)
                // and other HTTP codes take the retry path.
                if (code == 403) {
                    // Auth failed: do not reconnect, notify the listener instead
                    shouldReconnect = false;
                    if (listener != null) {
                        mainHandler.post(() -> {
                            listener.onAuthFailed();
                            listener.onDisconnected();
                        });
                    }
                    return;
                }
                if (listener != null) {
                    mainHandler.post(() -> {
                        listener.onDisconnected();
                        // Here onDisconnected runs first, then onError with the throwable's
                        // message, which may be null.
                        listener.onError(t.getMessage());
                    });
                }
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        if (!shouldReconnect)
            return;
        // Runs on the main thread and checks the flag again; a connect or disconnect during the
        // wait takes the retry off the queue. The delay used is the value at the time of posting.
        HandlerCompat.postDelayed(mainHandler, () -> {
            if (shouldReconnect) {
                Log.d(TAG, "Reconnecting in " + reconnectDelay + "ms...");
                doConnect();
                // The doubling comes after the wait it follows, so repeated failures wait 1000,
                // 2000, 4000, 8000 and 16000 ms, then 30000 ms, since 32000 is capped.
                reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
            }
        }, reconnectToken, reconnectDelay);
    }

    /** Waits for a doConnect under way, so a socket that fails at once is already current. */
    private synchronized boolean isCurrent(WebSocket webSocket) {
        return webSocket == ws;
    }

    /**
     * Retries are turned off and any queued retry is removed before closing. Setting ws to null
     * makes this socket's later callbacks stale, so its close never schedules a retry.
     */
    public synchronized void disconnect() {
        shouldReconnect = false;
        mainHandler.removeCallbacksAndMessages(reconnectToken);
        if (ws != null) {
            ws.close(1000, "Client disconnect");
            ws = null;
        }
    }

    /**
     * Disconnecting first keeps the old socket's close from retrying; the new session then opens
     * with fresh backoff.
     */
    public void switchSession(String newSession) {
        disconnect();
        this.session = newSession;
        shouldReconnect = true;
        reconnectDelay = 1000;
        doConnect();
    }

    /**
     * True whenever a socket object exists, even before it opens or after a failure, until
     * disconnect clears it.
     */
    public boolean isConnected() {
        return ws != null;
    }

    /**
     * The new values are only stored; they take effect at the next doConnect, from a retry,
     * connect or switchSession.
     */
    public void updateCredentials(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }
}
