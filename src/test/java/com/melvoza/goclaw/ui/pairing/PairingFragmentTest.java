/*
 * Drives pairing through MainActivity under Robolectric, with one MockWebServer as the gateway. In
 * the first test a second MockWebServer acts as a relay that answers each request with a redirect
 * to the gateway. That test goes from the welcome dialog to the pairing screen, pairs through the
 * relay, waits for the chat to report connected, then checks what Prefs holds and which screen
 * shows. The second test checks that a blank token sends nothing and that a refused token leaves
 * Prefs unpaired. Both fill the form through pair and read the shown screen through current.
 */
package com.melvoza.goclaw.ui.pairing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.ui.chat.ChatContainerFragment;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PairingFragmentTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void welcomeOpensPairingAndRelayPairingShowsMainUiConnected() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/pair-info", "{\"name\":\"Home\"}");
        MockWebServer relay = new MockWebServer();
        // Pairing resolves the relay, and so does the chat that starts after it.
        for (int i = 0; i < 2; i++) {
            // The redirect target ends in a slash, yet the stored server URL checked below has
            // none, so the trailing slash is dropped when the URL is stored.
            relay.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", gateway.url() + "/"));
        }
        relay.start();
        MainActivity activity = AppHost.launch().get();

        ArrayList<View> button = new ArrayList<>();
        // The welcome dialog's button is found by its text in the latest dialog's window and
        // clicked as a user would.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(button,
                activity.getString(R.string.go_to_settings), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        shadowOf(getMainLooper()).idle();
        // The button leads to the pairing screen, not to settings, once the looper has run the
        // fragment transaction.
        assertTrue(current(activity) instanceof PairingFragment);

        String relayUrl = relay.url("/pair").toString();
        pair(activity, relayUrl, "tok");
        ChatViewModel chat = new ViewModelProvider(activity).get(ChatViewModel.class);
        AppHost.waitFor("connected", () -> Boolean.TRUE.equals(chat.getConnected().getValue()));

        Prefs prefs = activity.getPrefs();
        assertEquals(relayUrl, prefs.getRelayUrl());
        assertEquals("tok", prefs.getToken());
        assertEquals(gateway.url(), prefs.getServerUrl());
        assertEquals("Home", prefs.getApplianceName());
        // The token is sent as the whole Authorization header value, with no scheme before it.
        assertEquals("tok", gateway.take("GET", "/api/v1/pair-info").getHeader("Authorization"));
        assertTrue(current(activity) instanceof ChatContainerFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void emptyFieldOrRefusedTokenStoresNothing() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        gateway.answers.put("/api/v1/pair-info", new MockResponse().setResponseCode(401));
        MainActivity activity = AppHost.launch().get();
        activity.showPairing();
        shadowOf(getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.text_pair_status);

        // A token of one space counts as empty: the status shows the required-fields text and no
        // request reaches the gateway.
        pair(activity, gateway.url(), " ");
        assertEquals(activity.getString(R.string.pair_fields_required), status.getText().toString());
        assertEquals(0, gateway.server.getRequestCount());

        pair(activity, gateway.url(), "bad");
        // The HTTP code of the refusal appears in the status text once the request fails.
        AppHost.waitFor("the failure", () -> status.getText().toString().contains("HTTP 401"));
        Prefs prefs = activity.getPrefs();
        assertFalse(prefs.isPaired());
        // An unpaired Prefs answers empty strings here, not null.
        assertEquals("", prefs.getServerUrl());
        assertEquals("", prefs.getApplianceName());
        assertTrue(current(activity) instanceof PairingFragment);
    }

    private static void pair(MainActivity activity, String relayUrl, String token) {
        ((EditText) activity.findViewById(R.id.edit_relay_url)).setText(relayUrl);
        ((EditText) activity.findViewById(R.id.edit_pair_token)).setText(token);
        activity.findViewById(R.id.btn_pair).performClick();
    }

    /**
     * Reads whichever fragment currently fills the main container.
     */
    private static Object current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
