/*
 * Drives the skills tab end to end against a gateway stub. setUp answers the installed list, two
 * catalogue pages linked by a cursor, search, gateway status, a message send and its run status,
 * then pairs, launches, takes the events request and switches to the skills tab until two
 * installed rows show. Tests click rows, chips, sheet switches and buttons, and pull each expected
 * request with the local take, which idles the main looper so callbacks posted from network
 * threads run. runAgentDialog moves a run from running to a final state by re-answering the status
 * path. rows forces a layout so the RecyclerView's children match the adapter before they are
 * read.
 */
package com.melvoza.goclaw.ui.skills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The skills tab through MainActivity, with a MockWebServer as the gateway. */
@RunWith(RobolectricTestRunner.class)
public class SkillsTabTest {

    /**
     * Status path for the run id that the message-send answer returns, polled by the agent
     * dialogs.
     */
    private static final String STATUS = "/api/v1/msg/run-0001-abcd/status";

    private AppHost.Gateway gateway;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // Mail lacks its MAIL_KEY variable and the ffmpeg binary, so it starts in need of setup;
        // the two catalogue pages give tags as an array on one and as an object keyed by tag on
        // the other.
        gateway = new AppHost.Gateway()
                .answer("/api/v1/skills", "{\"skills\":[{\"name\":\"Weather\",\"skillKey\":\"weather\","
                        + "\"eligible\":true},{\"name\":\"Mail\",\"skillKey\":\"mail\",\"primaryEnv\":\"MAIL_KEY\","
                        + "\"missing\":{\"env\":[\"MAIL_KEY\"],\"bins\":[\"ffmpeg\"]}}]}")
                .answer("/api/v1/skills/catalogue", "{\"items\":[{\"slug\":\"pdf-tools\",\"displayName\":"
                        + "\"PDF Tools\",\"tags\":[\"docs\"]}],\"nextCursor\":\"p2\"}")
                .answer("/api/v1/skills/catalogue?cursor=p2", "{\"items\":[{\"slug\":\"web-fetch\","
                        + "\"displayName\":\"Web Fetch\",\"tags\":{\"web\":\"1.0\"}}]}")
                .answer("/api/v1/skills/search", "{\"results\":[{\"slug\":\"rss\",\"name\":\"RSS Reader\"}]}")
                .answer("/api/v1/gateway/status", "{\"connected\":true}")
                .answer("/api/v1/msg/text", "{\"id\":\"run-0001-abcd\"}")
                .answer(STATUS, "{\"status\":\"running\"}");
        AppHost.pair(gateway.url(), "tok");
        activity = AppHost.launch().get();
        // Takes the events request the launch makes before the tab is switched.
        take("GET", "/api/v1/events");
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_skills);
        AppHost.waitFor("installed skills", () -> rows().size() == 2);
    }

    @After
    public void tearDown() throws Exception {
        // Each test's gateway is shut down so its server does not outlive the test.
        gateway.server.shutdown();
    }

    @Test
    public void installedCataloguePagesTagSearchAndInstall() throws Exception {
        // The server lists Weather first, yet the rows come in name order.
        assertEquals(List.of("Mail", "Weather"), rows());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The catalogue tab follows nextCursor on its own, so rows from both pages appear and the
        // second page's request can be taken.
        AppHost.waitFor("both catalogue pages", () -> rows().size() == 2);
        take("GET", "/api/v1/skills/catalogue?cursor=p2");
        assertEquals(List.of("PDF Tools", "Web Fetch"), rows());

        // Each filter's list is diffed off the main thread, so the rows are waited for.
        click(activity.findViewById(R.id.tag_chips), "WEB 1");
        AppHost.waitFor("the web skill", () -> rows().equals(List.of("Web Fetch")));
        // Clicking the selected chip again clears it before docs is chosen.
        click(activity.findViewById(R.id.tag_chips), "WEB 1");
        click(activity.findViewById(R.id.tag_chips), "DOCS 1");
        AppHost.waitFor("the docs skill", () -> rows().equals(List.of("PDF Tools")));

        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        // The detail dialog's positive button installs the skill, after which the installed list
        // is fetched again.
        detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        take("POST", "/api/v1/skills/pdf-tools/install");
        take("GET", "/api/v1/skills");
        // The ALL chip, showing the total of 2, clears the tag filter.
        click(activity.findViewById(R.id.tag_chips), "ALL 2");
        AppHost.waitFor("all skills", () -> rows().size() == 2);

        ((EditText) activity.findViewById(R.id.search_input)).setText("rss feeds");
        activity.findViewById(R.id.btn_search).performClick();
        // Spaces in the query are sent as plus signs.
        assertEquals("/api/v1/skills/search?q=rss+feeds", take("GET", "/api/v1/skills/search").getPath());
        AppHost.waitFor("search results", () -> rows().equals(List.of("RSS Reader")));
    }

    @Test
    public void detailSheetTogglesSavesAndRunsInstallAndTestDialogs() throws Exception {
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        // The sheet's first switch is the enable toggle; Mail starts enabled, so one click sends
        // enabled false, and a status check and an installed reload follow.
        Switch enable = find(sheet, Switch.class).get(0);
        enable.performClick();
        RecordedRequest put = take("PUT", "/api/v1/skills/mail");
        assertEquals("{\"enabled\":false}", put.getBody().readUtf8());
        take("GET", "/api/v1/gateway/status");
        take("GET", "/api/v1/skills");

        // The first text field takes the key; because Mail declares MAIL_KEY as its primary
        // variable, saving sends the value both as apiKey and under env.
        find(sheet, EditText.class).get(0).setText("k-123");
        // Waits until no visible Cancel text is left in the sheet, so the Save click is not made
        // while that view still shows.
        waitForOverlayGone(sheet);
        click(sheet, "Save Configuration");
        String body = take("PUT", "/api/v1/skills/mail").getBody().readUtf8();
        assertTrue(body, body.contains("\"apiKey\":\"k-123\"") && body.contains("\"env\":{\"MAIL_KEY\":\"k-123\"}"));

        runAgentDialog(sheet, "Install", "skill-install", "done", "Installation complete");
        runAgentDialog(sheet, "Test Skill", "skill-test", "done", "Test complete");
    }

    @Test
    public void sheetShowsAFailedToggleAndRunsThatEndInErrorAsFailed() throws Exception {
        // Every later PUT for Mail fails with 500.
        gateway.answers.put("/api/v1/skills/mail", new MockResponse().setResponseCode(500));
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Switch enable = find(sheet, Switch.class).get(0);
        enable.performClick();
        take("PUT", "/api/v1/skills/mail");
        // After the failed save the switch returns to on by itself.
        AppHost.waitFor("the switch back on", enable::isChecked);

        runAgentDialog(sheet, "Install", "skill-install", "error", "Installation failed");
        runAgentDialog(sheet, "Test Skill", "skill-test", "error", "Test failed");
    }

    @Test
    public void reloadRebindsARowWhoseStatusAloneChangedAndAnInstallReplyAfterLeavingIsDropped()
            throws Exception {
        // Mail now lacks only ffmpeg; its name is unchanged, so the reload must rebind the row for
        // the status alone.
        gateway.answer("/api/v1/skills", "{\"skills\":[{\"name\":\"Weather\",\"skillKey\":\"weather\","
                + "\"eligible\":true},{\"name\":\"Mail\",\"skillKey\":\"mail\",\"missing\":{\"bins\":[\"ffmpeg\"]}}]}");
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(0).select();
        AppHost.waitFor("Mail's new status", () -> "● Requires: ffmpeg".equals(status(0)));

        // The install reply is held back 300 ms so it can arrive after the tab is left.
        gateway.answers.put("/api/v1/skills/pdf-tools/install",
                new MockResponse().setBody("{}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        tabs.getTabAt(1).select();
        AppHost.waitFor("the catalogue", () -> rows().size() == 2);
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gateway.take("POST", "/api/v1/skills/pdf-tools/install");
        // The reply is let queue up unrun, then the tab is left before it runs.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_files);
        activity.getSupportFragmentManager().executePendingTransactions();
        // Runs the queued reply after the skills screen is gone; nothing is asserted afterwards,
        // so the test passes when that delivery throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowShowsTheStatusSavedInTheSheetOnceTheSheetCloses() throws Exception {
        // Bullet status text for a skill lacking its primary variable.
        assertEquals("● Setup needed — MAIL_KEY", status(0));
        recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();

        // The reload after saving will now report Mail as eligible.
        gateway.answer("/api/v1/skills", "{\"skills\":[{\"name\":\"Weather\",\"skillKey\":\"weather\","
                + "\"eligible\":true},{\"name\":\"Mail\",\"skillKey\":\"mail\",\"eligible\":true}]}");
        find(sheet, EditText.class).get(0).setText("k-123");
        click(sheet, "Save Configuration");
        // The sheet shows its own success line first; the row behind it changes only after the
        // dismiss.
        AppHost.waitFor("the sheet's result", () -> !texts(sheet, "✓ Skill is active!").isEmpty());
        dialog.dismiss();
        AppHost.waitFor("Mail's new status", () -> "● Active".equals(status(0)));
    }

    /** Opens an agent dialog, lets it poll a running status, then finishes the run. */
    private void runAgentDialog(View sheet, String button, String session, String status,
            String doneTitle) throws Exception {
        // Every dialog starts from a running status so at least one poll sees the run unfinished.
        gateway.answer(STATUS, "{\"status\":\"running\"}");
        waitForOverlayGone(sheet);
        click(sheet, button);
        assertTrue(take("POST", "/api/v1/msg/text").getBody().readUtf8()
                .contains("\"session\":\"" + session + "\""));
        // One poll has seen running before the final status replaces it.
        take("GET", STATUS);
        gateway.answer(STATUS, "{\"status\":\"" + status + "\",\"response\":{\"text\":\"it works\"}}");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppHost.waitFor(doneTitle, () -> {
            // Each round advances the looper clock by 1.5 s so the dialog's next scheduled poll
            // runs, until both the title and the reply text show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            return !texts(dialog, doneTitle).isEmpty() && !texts(dialog, "it works").isEmpty();
        });
        click(dialog, "Close");
        // Closing the dialog reloads the installed list.
        take("GET", "/api/v1/skills");
    }

    /** Like Gateway.take, but runs the main looper meanwhile so posted callbacks go on. */
    private RecordedRequest take(String method, String pathPrefix) throws InterruptedException {
        // Gives up after 10 s of wall time, idling the looper and polling the server every 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest r = gateway.server.takeRequest(20, TimeUnit.MILLISECONDS);
            // A request that doesn't match is consumed and dropped, so a later take cannot return
            // a request that an earlier take passed over.
            if (r != null && r.getMethod().equals(method) && r.getPath().startsWith(pathPrefix)) return r;
        }
        throw new AssertionError("no " + method + " " + pathPrefix);
    }

    private String status(int row) {
        // Called for its measure and layout, so the child read below matches the adapter's current
        // data.
        rows();
        return ((TextView) recycler().getChildAt(row).findViewById(R.id.skill_stats)).getText().toString();
    }

    private static void waitForOverlayGone(View sheet) {
        AppHost.waitFor("overlay gone", () -> texts(sheet, "Cancel").stream().noneMatch(View::isShown));
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler_skills);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        RecyclerView r = recycler();
        // The list is absent while another screen is shown, which gives no rows.
        if (r == null) return names;
        // An exact 1080 by 1920 pass lays the children out; without a layout the RecyclerView's
        // children need not reflect the latest data.
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 1080, 1920);
        for (int i = 0; i < r.getChildCount(); i++) {
            names.add(((TextView) r.getChildAt(i).findViewById(R.id.skill_name)).getText().toString());
        }
        return names;
    }

    /** Clicks the shown view with this text; false if there is none. */
    private static boolean click(View root, String text) {
        for (View v : texts(root, text)) {
            if (v.isShown()) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    private static List<View> texts(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches substrings regardless of case, so only views whose text equals
        // the given text are kept.
        found.removeIf(v -> !((TextView) v).getText().toString().equals(text));
        return found;
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Depth-first with the root before its children, so index 0 is the first match in tree
        // order.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
