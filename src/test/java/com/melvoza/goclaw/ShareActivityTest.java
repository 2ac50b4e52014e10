/*
 * Drives ShareActivity with send intents as another app would, and checks the intent it starts for
 * MainActivity. That intent is then launched against a Gateway stub to see where the share ends
 * up. share() taps a dialog row by index: the tests use 0 to attach to chat and 1 to upload to
 * files. Plain text is shared with no dialog. setUp registers PHOTO's bytes with the content
 * resolver, and a test may register another stream for the same URI.
 */
package com.melvoza.goclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * The content resolver shadow serves the bytes registered for this URI, so no real provider is
     * involved.
     */
    private static final Uri PHOTO = Uri.parse("content://com.example.gallery/photos/cat.png");
    private AppHost.Gateway gateway;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        shadowOf(AppHost.app().getContentResolver())
                .registerInputStream(PHOTO, new ByteArrayInputStream("PNGDATA".getBytes()));
        gateway = new AppHost.Gateway();
        // Stores a pairing to the stub, so MainActivity launched later in a test talks to it.
        AppHost.pair(gateway.url(), "tok");
    }

    /** Shares from another app, picks the dialog's choice (none when negative), returns what MainActivity gets. */
    private Intent share(Intent send, int choice) {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // A negative choice taps nothing, for shares that show no dialog.
        if (choice >= 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        }
        // The copies run off the main thread, so this polls, idling the main looper, until the
        // activity has called finish.
        AppHost.waitFor("the copies", share::isFinishing);
        // Returns the intent ShareActivity started, or null if it started none.
        return shadowOf(share).getNextStartedActivity();
    }

    @Test
    public void imageChosenForChatIsAttachedInTextChat() {
        Thread[] readOn = new Thread[1];
        // Re-registering PHOTO with a noting stream records which thread did the copy.
        shadowOf(AppHost.app().getContentResolver()).registerInputStream(PHOTO,
                AppHost.streamNotingItsReader("PNGDATA", readOn));
        Intent main = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, PHOTO), 0);
        assertEquals("com.melvoza.goclaw.SHARE_TO_CHAT", main.getAction());
        // A file scheme means the content was copied into a local file instead of passing the
        // content URI on.
        assertEquals("file", ((Uri) main.getParcelableExtra("share_file_uri")).getScheme());
        assertNotSame("the copy keeps off the main thread", Looper.getMainLooper().getThread(), readOn[0]);

        MainActivity activity = AppHost.launch(main).get();
        // The attachment bar shows once MainActivity has handled the share action.
        AppHost.waitFor("the attachment", () -> {
            View bar = activity.findViewById(R.id.attachment_bar);
            return bar != null && bar.getVisibility() == View.VISIBLE;
        });
        // The attachment name is the URI's last segment, "cat.png".
        assertEquals("cat.png", ((TextView) activity.findViewById(R.id.text_attachment_name)).getText().toString());
    }

    @Test
    public void imagesChosenForFilesAreUploadedAndAFailedCopyIsSkipped() throws Exception {
        // No stream is registered for this URI, and the test expects its copy to fail.
        Uri gone = Uri.parse("content://com.example.gallery/photos/gone.png");
        Intent main = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(PHOTO, gone))), 1);
        // The failed file is reported in a toast, while the other file still goes through, leaving
        // one upload path.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not copy gone.png"));
        assertEquals("com.melvoza.goclaw.SHARE_UPLOAD_FILES", main.getAction());
        assertEquals(1, main.getStringArrayListExtra("share_upload_paths").size());

        AppHost.launch(main);
        // Launching with the upload action makes MainActivity POST the copied file to the stub.
        RecordedRequest upload = gateway.take("POST", "/api/v1/files/upload");
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("filename=\"cat.png\"") && body.contains("Content-Type: image/png"));
        // Checks the multipart body: the file part carries the PNG bytes, and a part named session
        // holds "main", whose four bytes give Content-Length 4.
        assertTrue(body.contains("PNGDATA") && body.contains("name=\"session\"\r\nContent-Length: 4\r\n\r\nmain"));
    }

    @Test
    public void sharedTextLandsInTheMessageField() {
        Intent main = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello there"), -1);
        // Text shares skip the chooser dialog entirely.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity activity = AppHost.launch(main).get();
        // Shared text is expected to prefill the message field.
        AppHost.waitFor("the shared text", () -> {
            TextView edit = activity.findViewById(R.id.edit_message);
            return edit != null && "hello there".equals(edit.getText().toString());
        });
    }
}
