/*
 * Robolectric tests of MainActivity's start. With no stored pairing it must show the welcome
 * dialog, also after a recreate. With a pairing aimed at a Gateway stub it must show the toolbar
 * and the chat tab and open the events socket.
 */
package com.melvoza.goclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melvoza.goclaw.ui.chat.ChatContainerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    @Test
    public void unpairedStartShowsWelcomeAlsoAfterARotation() {
        ActivityController<MainActivity> controller = AppHost.launch();
        assertWelcome(controller.get());
        // Clearing the latest dialog makes the second check see a dialog shown by the recreated
        // activity, not the one left from the first.
        ShadowDialog.reset();
        assertWelcome(controller.recreate().get());
    }

    private static void assertWelcome(MainActivity activity) {
        assertNotNull("no dialog", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Searches the dialog's whole view tree for the welcome title text, wherever the layout
        // puts it.
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.welcome_title)));
    }

    @Test
    public void pairedStartShowsToolbarAndChat() throws Exception {
        AppHost.Gateway gateway = new AppHost.Gateway();
        AppHost.pair(gateway.url(), "tok");
        MainActivity activity = AppHost.launch().get();
        // The chat fragment appears only after asynchronous start-up work, so the main looper is
        // idled until it is in the container.
        AppHost.waitFor("chat tab", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof ChatContainerFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        // A fresh pairing is expected to show the session label "main".
        assertEquals("main", ((TextView) activity.findViewById(R.id.session_name)).getText().toString());
        // take fails after ten seconds with no matching request, so this asserts that the activity
        // connected to the events path.
        gateway.take("GET", "/api/v1/events");
    }

    private static boolean hasText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
