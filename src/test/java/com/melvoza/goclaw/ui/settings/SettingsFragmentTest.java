/*
 * Exercises the settings screen and the launch-time default session through MainActivity, each
 * test pairing with a MockWebServer gateway first. openSettings stores credentials, launches,
 * waits until the chat view model has built its client and opens settings, so tests start from a
 * running chat. The connection test shows that new credentials are stored only once a health check
 * passes. The devices test covers device naming, the detail dialog and a block request whose reply
 * arrives after the screen is gone. The last test checks that a stored default session opens at
 * launch.
 */
package com.melvoza.goclaw.ui.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void testConnectionStoresOnlyHealthyCredentials() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        AppHost.Gateway failing = new AppHost.Gateway();
        // This second gateway answers its health check with 503.
        failing.answers.put("/health", new MockResponse().setResponseCode(503));
        MainActivity activity = openSettings(gateway);
        Prefs prefs = activity.getPrefs();
        TextView test = activity.findViewById(R.id.btn_test_connection);

        testConnection(activity, failing.url(), "other");
        // The button is re-enabled once the check ends, which marks the failure as handled.
        AppHost.waitFor("the failed check", test::isEnabled);
        // Proves the check reached the failing server, so the unchanged credentials follow from
        // the 503 and not from a request never sent.
        failing.take("GET", "/health");
        assertEquals(gateway.url(), prefs.getServerUrl());
        assertEquals("tok", prefs.getToken());

        // The trailing slash is dropped on save: the stored URL equals the gateway URL without it.
        testConnection(activity, gateway.url() + "/", "tok2");
        AppHost.waitFor("the stored token", () -> "tok2".equals(prefs.getToken()));
        assertEquals(gateway.url(), prefs.getServerUrl());
    }

    @Test
    public void devicesEntryListsDevicesAndBlockSendsPost() throws Exception {
        // d1 has a name, d2's fingerprint has twelve characters and d3's exactly eight.
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/devices", "[{\"id\":\"d1\",\"name\":\"Pixel\"},"
                + "{\"id\":\"d2\",\"jwtFingerprint\":\"abcdef123456\"},{\"id\":\"d3\",\"jwtFingerprint\":\"abcdef12\"}]");
        // The answer comes after the user has left the screen.
        gateway.answers.put("/api/v1/devices/d1/block",
                new MockResponse().setBody("{}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        MainActivity activity = openSettings(gateway);
        activity.findViewById(R.id.btn_devices).performClick();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_devices);
        AppHost.waitFor("the devices", () -> list.getChildCount() == 3);
        // A name wins; a fingerprint is used only when longer than 8 characters.
        String[] names = {"Pixel", "Device abcdef12", "Unknown Device"};
        // Worked case: "abcdef123456" is longer than 8 and shows as its first eight characters,
        // while "abcdef12" is not and falls back to the unknown label.
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString());
        }

        list.getChildAt(0).performClick();
        // Advances the looper clock so the row's detail dialog is shown before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must show an IP line; shown throws if none is visible.
        shown(dialog, "IP: ");
        View block = shown(dialog, "Block");
        ListView actions = dialog.getListView();
        // Clicks the Block entry through the dialog's list, as a tap on that item would.
        actions.performItemClick(block, actions.getPositionForView(block), 0);
        // Leaving at once makes the block reply, delayed 300 ms, arrive after the devices screen
        // is gone; the toast must still appear.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("{\"reason\":\"Blocked from GoClaw\"}",
                gateway.take("POST", "/api/v1/devices/d1/block").getBody().readUtf8());
        AppHost.waitFor("the answer", () -> "Blocked".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void freshStartOpensDefaultSession() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        // The default session is stored before launch, and launch then loads that session's runs
        // from the gateway.
        AppHost.pair(gateway.url(), "tok").setDefaultSession("work");
        MainActivity activity = AppHost.launch().get();
        assertEquals("work", ((TextView) activity.findViewById(R.id.session_name)).getText().toString());
        gateway.take("GET", "/api/v1/runs?session=work");
    }

    private static MainActivity openSettings(AppHost.Gateway gateway) {
        AppHost.pair(gateway.url(), "tok");
        MainActivity activity = AppHost.launch().get();
        ChatViewModel chat = new ViewModelProvider(activity).get(ChatViewModel.class);
        // Waiting here keeps the settings click from racing the chat's client setup.
        AppHost.waitFor("the chat client", () -> chat.getClient() != null);
        activity.findViewById(R.id.btn_settings).performClick();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The shown view of the dialog whose text starts with this. */
    private static View shown(AlertDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case,
        // so the loop below narrows the matches.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Hidden views and texts that merely contain the prefix are skipped; the first visible
            // view whose text starts with it is returned.
            if (v.isShown() && ((TextView) v).getText().toString().startsWith(text)) return v;
        }
        throw new AssertionError("no shown " + text);
    }

    /**
     * Fills the URL and token fields and starts the check; the result arrives asynchronously, so
     * callers wait on it.
     */
    private static void testConnection(MainActivity activity, String url, String token) {
        ((EditText) activity.findViewById(R.id.edit_settings_url)).setText(url);
        ((EditText) activity.findViewById(R.id.edit_settings_token)).setText(token);
        activity.findViewById(R.id.btn_test_connection).performClick();
    }
}
