package com.melvoza.goclaw.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.model.WsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class EventsWebSocketTest {

    private final List<String> heard = new ArrayList<>();

    @Test
    public void badFramesAreDroppedAndTheSocketStaysOpen() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        EventsWebSocket ws = new EventsWebSocket(gateway.url(), "tok");
        ws.setListener(listener());
        ws.connect("main");
        gateway.send("not json");
        gateway.send("{\"type\":\"chat.delta\",\"runId\":\"r1\",\"text\":\"ok\"}");
        AppHost.waitFor("the good frame", () -> heard.contains("chat.delta r1"));
        assertEquals(Arrays.asList("connected", "chat.delta r1"), heard);
    }

    @Test
    public void reconnectDelayDoublesUpToThirtySeconds() throws Exception {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 8; i++) server.enqueue(new MockResponse().setResponseCode(500));
        String url = server.url("/").toString();
        EventsWebSocket ws = new EventsWebSocket(url.substring(0, url.length() - 1), "tok");
        ws.setListener(listener());
        ws.connect("main");

        int failures = 0;
        for (long delay : new long[]{1000, 2000, 4000, 8000, 16000, 30000, 30000}) {
            int seen = ++failures;
            AppHost.waitFor("failure " + seen, () -> Collections.frequency(heard, "error") == seen);
            // The socket's thread schedules the retry just after it posts the error: let it.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            assertEquals("retried before " + delay + " ms", seen, server.getRequestCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        AppHost.waitFor("the last retry", () -> server.getRequestCount() == 8);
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
