/*
 * Checks how EventsWebSocket treats unparseable frames and how its reconnect delay grows. The
 * listener records "connected", each event's type and runId, and "error" into heard, and the tests
 * wait on that list. The backoff test reads the socket's private mainHandler by reflection and
 * finds when that handler's waiting message falls due on the main looper. It then advances
 * Robolectric's clock by exactly that delay, so each retry goes out in turn.
 */
package com.melvoza.goclaw.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.model.WsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class EventsWebSocketTest {

    private final List<String> heard = new ArrayList<>();

    @Test
    public void badFramesAreDroppedAndTheSocketStaysOpen() throws Exception {
        // AppHost's Gateway acts as the socket's peer, and send pushes a text frame to the client.
        AppHost.Gateway gateway = new AppHost.Gateway();
        EventsWebSocket ws = new EventsWebSocket(gateway.url(), "tok");
        ws.setListener(listener());
        ws.connect("main");
        gateway.send("not json");
        gateway.send("{\"type\":\"chat.delta\",\"runId\":\"r1\",\"text\":\"ok\"}");
        AppHost.waitFor("the good frame", () -> heard.contains("chat.delta r1"));
        // The exact list shows that the bad frame produced no event, no error and no disconnect.
        assertEquals(Arrays.asList("connected", "chat.delta r1"), heard);
    }

    @Test
    public void reconnectDelayDoublesUpToThirtySeconds() throws Exception {
        MockWebServer server = new MockWebServer();
        // Answered late enough that the socket is the current one when its failure comes back.
        for (int i = 0; i < 8; i++) {
            // Eight failing answers cover the first connect plus seven retries.
            server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(200, TimeUnit.MILLISECONDS));
        }
        String url = server.url("/").toString();
        EventsWebSocket ws = new EventsWebSocket(url.substring(0, url.length() - 1), "tok");
        ws.setListener(listener());
        ws.connect("main");

        Handler handler = field(ws, "mainHandler");
        int failures = 0;
        // The delay doubles as 1, 2, 4, 8 and 16 s; the next doubling would be 32 s, so it is
        // capped at 30 s and stays there.
        for (long delay : new long[]{1000, 2000, 4000, 8000, 16000, 30000, 30000}) {
            // Copied into a local that the lambda can capture.
            int seen = ++failures;
            AppHost.waitFor("failure " + seen, () -> Collections.frequency(heard, "error") == seen);
            // The socket's thread schedules the retry just after it posts the error.
            long[] due = {0};
            AppHost.waitFor("retry " + seen + " scheduled", () -> (due[0] = dueOf(handler)) > 0);
            // The clock moves only when the test idles the looper, so due time minus now is the
            // delay as it was scheduled.
            assertEquals("delay after failure " + seen, delay, due[0] - SystemClock.uptimeMillis());
            // Idling for the delay runs the retry, which makes the next request that the server
            // then fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        }
        // Eight requests mean the first connect and one retry after each of the seven checked
        // delays.
        AppHost.waitFor("the last retry", () -> server.getRequestCount() == 8);
    }

    /** When the handler's first waiting message is due, or 0 when it has none. */
    private static long dueOf(Handler handler) {
        // The queue's messages form a list linked through each Message's hidden next field and
        // starting at mMessages. The walk is done under the queue's own lock and returns the first
        // message aimed at the handler.
        try {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            Field next = Message.class.getDeclaredField("next");
            next.setAccessible(true);
            synchronized (queue) {
                for (Message m = field(queue, "mMessages"); m != null; m = (Message) next.get(m)) {
                    if (m.getTarget() == handler) return m.getWhen();
                }
            }
            return 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared on the owner's own class are found, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private EventsWebSocket.EventListener listener() {
        return new EventsWebSocket.EventListener() {
            @Override public void onEvent(WsEvent event) { heard.add(event.type + " " + event.runId); }
            @Override public void onConnected() { heard.add("connected"); }
            @Override public void onDisconnected() { heard.add("disconnected"); }
            @Override public void onError(String error) { heard.add("error"); }
        };
    }
}
