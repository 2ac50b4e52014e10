/*
 * Walks the conversations tab of MainActivity against a gateway that lists two sessions. Tapping a
 * row switches the chat to that session. A long press and a confirmation delete the session. The
 * add button creates a new session from a typed name. openTab selects the tab again and waits for
 * both rows before each step.
 */
package com.melvoza.goclaw.ui.conversations;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.ui.chat.ChatContainerFragment;
import com.melvoza.goclaw.ui.chat.ChatViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void conversationsTabListsSwitchesDeletesAndCreates() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway().answer("/api/v1/sessions",
                "[{\"session\":\"main\",\"messageCount\":2},{\"session\":\"work\",\"messageCount\":5}]");
        AppHost.pair(gateway.url(), "tok");
        MainActivity activity = AppHost.launch().get();
        ChatViewModel chat = new ViewModelProvider(activity).get(ChatViewModel.class);
        // The switch below is verified through the chat's runs request, so the chat client is
        // awaited first.
        AppHost.waitFor("the chat client", () -> chat.getClient() != null);

        RecyclerView list = openTab(activity);
        // Row 1 is work; tapping it must return to the chat container, show work as the session
        // name and fetch that session's runs.
        list.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("work", sessionName(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ChatContainerFragment);
        gateway.take("GET", "/api/v1/runs?session=work");

        list = openTab(activity);
        // A long press opens a confirmation, and its positive button sends the DELETE.
        list.getChildAt(1).performLongClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        gateway.take("DELETE", "/api/v1/sessions/work");
        // list is reassigned above, so the lambda needs this effectively final copy.
        RecyclerView remaining = list;
        // The sessions answer still lists both, so a reload would bring the row back; the row must
        // be removed from the list itself.
        AppHost.waitFor("the row to go", () -> remaining.getChildCount() == 1);

        activity.findViewById(R.id.fab_new).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_session_name)).setText(" Trip Plans! ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The key is trimmed and lowercased, and the space and the ! each become a dash, so " Trip
        // Plans! " gives trip-plans-; the header shows the trimmed name as typed.
        assertEquals("trip-plans-", activity.getPrefs().getCurrentSession());
        assertEquals("Trip Plans!", sessionName(activity));
    }

    private static RecyclerView openTab(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_conversations);
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_conversations);
        AppHost.waitFor("the sessions", () -> list.getChildCount() == 2);
        return list;
    }

    private static String sessionName(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.session_name)).getText().toString();
    }
}
