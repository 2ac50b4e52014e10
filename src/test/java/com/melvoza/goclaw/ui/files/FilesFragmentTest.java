/*
 * Opens the files tab of a paired MainActivity whose gateway lists three files: two uploads and
 * one tts file. Tests cover the filters, sort, search and view mode, tapping a row to download and
 * open it, long-pressing to delete it, and a thumbnail landing on a rebound row. names() reads the
 * adapter's submitted list rather than the views, and expect() polls it until it matches, since
 * loading and filtering finish asynchronously. confirm() presses the positive button of the latest
 * dialog, for the delete steps.
 */
package com.melvoza.goclaw.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.FileItem;
import com.melvoza.goclaw.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

    /**
     * By createdAt, reply.mp3 is the newest and doc.pdf the oldest, and only reply.mp3 is a tts
     * file; each id matches its download URL.
     */
    private static final String FILES = "["
            + "{\"id\":\"f1\",\"fileName\":\"cat.png\",\"mimeType\":\"image/png\",\"kind\":\"upload\","
            + "\"createdAt\":\"2024-01-02T00:00:00Z\",\"url\":\"/api/v1/files/f1\"},"
            + "{\"id\":\"f2\",\"fileName\":\"doc.pdf\",\"mimeType\":\"application/pdf\",\"kind\":\"upload\","
            + "\"createdAt\":\"2024-01-01T00:00:00Z\",\"url\":\"/api/v1/files/f2\"},"
            + "{\"id\":\"f3\",\"fileName\":\"reply.mp3\",\"mimeType\":\"audio/mpeg\",\"kind\":\"tts\","
            + "\"createdAt\":\"2024-01-03T00:00:00Z\",\"url\":\"/api/v1/files/f3\"}]";

    private AppHost.Gateway gateway;
    private MainActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        gateway = new AppHost.Gateway().answer("/api/v1/files/list", FILES);
        AppHost.pair(gateway.url(), "tok");
        activity = AppHost.launch().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_files);
        // The tts file is hidden by default, so two rows mean the list has loaded; the recycler is
        // looked up inside the poll because the tab's view may not exist yet.
        AppHost.waitFor("the files tab's rows", () -> {
            recycler = activity.findViewById(R.id.recycler_files);
            return recycler != null && recycler.getChildCount() == 2;
        });
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the filtered, sorted data FileAdapter holds, not the row views.
        for (FileItem f : ((FileAdapter) recycler.getAdapter()).getCurrentList()) names.add(f.fileName);
        return names;
    }

    private void expect(String... names) {
        // The expected names label the wait, so a timeout shows the order that was awaited.
        AppHost.waitFor(Arrays.toString(names), () -> names().equals(Arrays.asList(names)));
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSessionFilesWithFiltersAndViewMode() throws Exception {
        // The list request carries the current session, main by default.
        gateway.take("GET", "/api/v1/files/list?session=main");
        // The default order is newest first, with the tts file left out.
        expect("cat.png", "doc.pdf");
        // Type position 1 keeps only images.
        select(R.id.spinner_type, 1);
        expect("cat.png");
        select(R.id.spinner_type, 0);
        // Showing voice adds the tts file, which sorts first because it is the newest.
        activity.findViewById(R.id.switch_show_voice).performClick();
        expect("reply.mp3", "cat.png", "doc.pdf");
        // The sort button turns the order to oldest first.
        activity.findViewById(R.id.btn_sort).performClick();
        expect("doc.pdf", "cat.png", "reply.mp3");
        // Kind position 2 keeps only tts files.
        select(R.id.spinner_kind, 2);
        expect("reply.mp3");
        select(R.id.spinner_kind, 0);
        ((EditText) activity.findViewById(R.id.search_input)).setText("DOC");
        // The search ignores case, so DOC matches doc.pdf.
        expect("doc.pdf");

        // The view-mode button switches to a grid layout and saves VIEW_GRID in Prefs, read back
        // here through a new Prefs instance.
        activity.findViewById(R.id.btn_view_mode).performClick();
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(FileAdapter.VIEW_GRID, new Prefs(activity).getFileViewMode());
    }

    @Test
    public void tapDownloadsAndOpensFileOrReportsTheError() throws Exception {
        // f1 downloads as the bytes PNGDATA, and f2 answers 404.
        gateway.answer("/api/v1/files/f1", "PNGDATA");
        gateway.answers.put("/api/v1/files/f2", new MockResponse().setResponseCode(404));
        // Row 0 is cat.png: it is saved in the cache dir under its own name and opened with
        // ACTION_VIEW on a FileProvider URI, with its MIME type and a read grant.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.melvoza.goclaw.fileprovider", view.getData().getAuthority());
        assertEquals("image/png", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("PNGDATA", new String(Files.readAllBytes(new File(activity.getCacheDir(), "cat.png").toPath())));

        // Row 1 is doc.pdf; the 404 shows as a toast with the HTTP code, and no viewer is started.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.waitFor("the error", () -> "Download failed: HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRowReboundBeforeItsOldThumbnailLandsKeepsItsOwnIcon() {
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk"
                + "YPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // The decoded bytes are served as the thumbnail for id t1.
        gateway.answers.put("/api/v1/files/t1/thumb", new MockResponse().setBody(new Buffer().write(png)));
        // picture is an image with a thumbnail; note has no MIME type, so a row bound to it keeps
        // its icon background.
        FileItem picture = new FileItem(), note = new FileItem();
        picture.id = "t1";
        picture.mimeType = "image/png";
        note.id = "t2";
        FileAdapter adapter = (FileAdapter) recycler.getAdapter();
        // Two holders made by the adapter but never attached to the list, so they can be bound by
        // hand in a set order.
        FileAdapter.FileViewHolder row = adapter.onCreateViewHolder(recycler, FileAdapter.VIEW_LIST);
        FileAdapter.FileViewHolder other = adapter.onCreateViewHolder(recycler, FileAdapter.VIEW_LIST);
        // Both rows wait on one thumbnail load, which reaches them in this order.
        row.bind(picture);
        other.bind(picture);
        // row is rebound to note before the thumbnail arrives; when it lands, only other, still
        // showing picture, hides its icon background, and row stays VISIBLE.
        row.bind(note);
        AppHost.waitFor("the thumbnail", () -> other.iconBg.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row.iconBg.getVisibility());
    }

    @Test
    public void longPressDeletesAfterConfirmOrReportsTheError() throws Exception {
        // Only f2 gets an override, so deleting it fails with 500.
        gateway.answers.put("/api/v1/files/f2", new MockResponse().setResponseCode(500));
        // Long-pressing cat.png and confirming sends the DELETE for f1, and on success the row
        // leaves the list.
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        confirm();
        gateway.take("DELETE", "/api/v1/files/f1");
        expect("doc.pdf");

        // Waits until the views show the single remaining item before long-pressing it.
        AppHost.waitFor("one row", () -> recycler.getChildCount() == 1);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        confirm();
        // A failed delete shows a toast with the HTTP code and keeps the file in the list.
        AppHost.waitFor("the error", () -> "Delete failed: HTTP 500".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("doc.pdf"), names());
    }
}
