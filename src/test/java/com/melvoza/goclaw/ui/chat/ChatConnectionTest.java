/*
 * Runs MainActivity against MockWebServer gateways to check how the events socket handles a failed
 * connection. A 403 on the upgrade must show a single Connection Rejected dialog and stop further
 * attempts. Pairing again from that dialog must reopen the socket and stream replies. A dropped
 * socket must follow the relay's redirect again to reach a new gateway. Socket and HTTP work
 * happen off the main thread, so each step waits on LiveData values or shown dialogs with
 * AppHost.waitFor.
 */
package com.melvoza.goclaw.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The events socket's connection jobs through MainActivity: a refused token, re-pairing and a relay. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void refusedSocketShowsConnectionRejectedOnceAndStopsReconnecting() throws Exception {
        // Counts requests to the events path, so the test can prove no reconnect was tried after
        // the refusal.
        AtomicInteger upgrades = new AtomicInteger();
        MockWebServer gateway = new MockWebServer();
        gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every other path gets an empty JSON array, so only the socket upgrade is
                // refused.
                if (!request.getPath().startsWith("/api/v1/events")) return new MockResponse().setBody("[]");
                upgrades.incrementAndGet();
                return new MockResponse().setResponseCode(403);
            }
        });
        AppHost.pair(gateway.url("/").toString(), "revoked");
        AppHost.launch();

        AppHost.waitFor("rejection dialog", () -> rejections() == 1);
        // Time for the socket's own retries and the relay's re-resolve, with their network work.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(100);
        }
        // One upgrade and still one dialog means the 403 ended reconnecting instead of retrying
        // and stacking up more dialogs.
        assertEquals(1, upgrades.get());
        assertEquals(1, rejections());
        gateway.shutdown();
    }

    @Test
    public void pairingAgainAfterARefusalReopensTheSocket() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        // An entry in answers overrides the reply for its path; here it refuses the upgrade.
        gateway.answers.put("/api/v1/events", new MockResponse().setResponseCode(403));
        AppHost.pair(gateway.url(), "tok");
        MainActivity activity = AppHost.launch().get();
        AppHost.waitFor("rejection dialog", () -> rejections() == 1);

        // Removing the override lets the next upgrade succeed, and the runs answer gives the chat
        // a history to wait for.
        gateway.answers.remove("/api/v1/events");
        gateway.answer("/api/v1/runs", "[{\"id\":\"r0\",\"inputText\":\"earlier\"}]");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the dialog's positive button leads to the pairing fields; idling lets them
        // appear before they are filled with the same gateway and token.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_relay_url)).setText(gateway.url());
        ((EditText) activity.findViewById(R.id.edit_pair_token)).setText("tok");
        activity.findViewById(R.id.btn_pair).performClick();
        ChatViewModel chat = new ViewModelProvider(activity).get(ChatViewModel.class);
        AppHost.waitFor("the socket", () -> Boolean.TRUE.equals(chat.getConnected().getValue()));
        // The history replaces the list when it comes, so the reply is sent only once it is in.
        AppHost.waitFor("the history", () -> !chat.getMessages().getValue().isEmpty());
        // Once the history has arrived, a delta must show up as a message carrying its text.
        gateway.send("{\"type\":\"chat.delta\",\"runId\":\"r1\",\"text\":\"Hi\",\"seq\":1}");
        AppHost.waitFor("the reply", () -> chat.getMessages().getValue().stream()
                .anyMatch(m -> "Hi".equals(m.getText())));
        gateway.server.shutdown();
    }

    @Test
    public void droppedSocketReResolvesTheRelay() throws Exception {
        AppHost.Gateway relay = new AppHost.Gateway();
        AppHost.Gateway first = new AppHost.Gateway();
        AppHost.Gateway second = new AppHost.Gateway();
        // The relay answers /r with a 302 to the gateway it currently points at; pairing stores
        // first as the gateway and the relay URL alongside it.
        relay.answers.put("/r", redirectTo(first));
        AppHost.pair(first.url(), "tok").setRelayUrl(relay.url() + "/r");
        ChatViewModel chat = new ViewModelProvider(AppHost.launch().get()).get(ChatViewModel.class);
        AppHost.waitFor("socket on the first gateway", () -> Boolean.TRUE.equals(chat.getConnected().getValue()));

        // The relay is pointed at second before first goes down, so re-resolving after the drop
        // can only reach second.
        relay.answers.put("/r", redirectTo(second));
        first.server.shutdown();
        AppHost.waitFor("the drop", () -> Boolean.FALSE.equals(chat.getConnected().getValue()));
        // Three seconds of main-looper time let the reconnect delay run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.waitFor("socket on the second gateway", () -> second.socket != null);
        relay.server.shutdown();
        second.server.shutdown();
    }

    private static MockResponse redirectTo(AppHost.Gateway gateway) {
        // The Location is the gateway's root URL.
        return new MockResponse().setResponseCode(302).setHeader("Location", gateway.url() + "/");
    }

    private static int rejections() {
        // Counts every dialog shown so far, dismissed ones included, whose views contain
        // Connection Rejected, so a repeat rejection raises the count even after the first dialog
        // was closed.
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, "Connection Rejected",
                    View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) n++;
        }
        return n;
    }
}
