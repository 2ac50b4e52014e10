/*
 * Exercises the chat tab end to end. setUp pairs MainActivity with a gateway whose run history
 * holds one message. Each test then drives the views and checks both the requests the gateway
 * records and the bubbles on screen. Text, attachment, camera and voice sends are each checked as
 * a POST to their message endpoint. Events pushed with gateway.send are checked as they appear in
 * the list. bubbles() lays out the RecyclerView by hand and reads the visible texts, and most
 * assertions poll it through AppHost.waitFor because sends, loads and events finish
 * asynchronously.
 */
package com.melvoza.goclaw.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/** The chat tab through MainActivity, with a MockWebServer as the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private AppHost.Gateway gateway;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        gateway = new AppHost.Gateway();
        // This history gives every test the same first bubble, earlier.
        gateway.answer("/api/v1/runs", "[{\"id\":\"r0\",\"inputText\":\"earlier\"}]");
        AppHost.pair(gateway.url(), "tok");
        activity = AppHost.launch().get();
        // Waits for both the fragment's list and the loaded history, so each test starts from a
        // settled screen.
        AppHost.waitFor("history in the text chat", () -> activity.findViewById(R.id.recycler_messages) != null
                && bubbles().contains("earlier"));
    }

    @After
    public void tearDown() throws Exception {
        gateway.server.shutdown();
    }

    @Test
    public void textChatSendsAndShowsStreamedReply() throws Exception {
        EditText edit = activity.findViewById(R.id.edit_message);
        // The test expects a single POST, carrying the trimmed hello, so whitespace alone must
        // send nothing.
        edit.setText("   ");
        activity.findViewById(R.id.btn_send).performClick();
        edit.setText(" hello ");
        activity.findViewById(R.id.btn_send).performClick();

        // The prefix matches any message endpoint; the next line pins it to the text endpoint.
        RecordedRequest post = gateway.take("POST", "/api/v1/msg/");
        assertEquals("/api/v1/msg/text", post.getPath());
        JsonObject body = JsonParser.parseString(post.getBody().readUtf8()).getAsJsonObject();
        // When no session has been chosen, the send goes to main.
        assertEquals("main", body.get("session").getAsString());
        assertEquals("hello", body.get("text").getAsString());

        // Every delta for run r1 updates one reply bubble rather than adding another, so the final
        // list is three bubbles: the history, the sent text and the finished reply.
        gateway.send("{\"type\":\"chat.delta\",\"runId\":\"r1\",\"text\":\"Hi\",\"seq\":1}");
        AppHost.waitFor("delta", () -> bubbles().contains("Hi"));
        gateway.send("{\"type\":\"chat.delta\",\"runId\":\"r1\",\"text\":\"Hi there\",\"seq\":2}");
        gateway.send("{\"type\":\"chat.final\",\"runId\":\"r1\",\"seq\":3,"
                + "\"message\":{\"content\":[{\"type\":\"text\",\"text\":\"Hi there!\"}]}}");
        AppHost.waitFor("final reply", () -> bubbles().contains("Hi there!"));
        assertEquals(Arrays.asList("earlier", "hello", "Hi there!"), bubbles());
    }

    @Test
    public void attachedFileIsSentWithItsCaption() throws Exception {
        Uri uri = Uri.parse("content://picker/docs/note.txt");
        // A one-element array, so the stream helper can record the thread that reads it.
        Thread[] readOn = new Thread[1];
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                AppHost.streamNotingItsReader("file body", readOn));

        activity.findViewById(R.id.btn_attach).performClick();
        // The attach button starts a picker; returning the registered URI as its result delivers
        // the chosen file.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The name appears only once the file has been read.
        AppHost.waitFor("attachment", () -> "note.txt".equals(
                ((TextView) activity.findViewById(R.id.text_attachment_name)).getText().toString()));
        assertNotSame("the copy keeps off the main thread", Looper.getMainLooper().getThread(), readOn[0]);
        ((EditText) activity.findViewById(R.id.edit_message)).setText("see this");
        activity.findViewById(R.id.btn_send).performClick();

        String body = gateway.take("POST", "/api/v1/msg/file").getBody().readUtf8();
        // The multipart body must hold the file part, with its name and bytes, and a message part
        // with the caption.
        assertTrue(body, body.contains("filename=\"note.txt\"") && body.contains("file body"));
        assertTrue(body, body.contains("name=\"message\"") && body.contains("see this"));
        // A successful send clears the attachment and hides its bar.
        assertEquals(View.GONE, activity.findViewById(R.id.attachment_bar).getVisibility());
    }

    @Test
    public void holdToTalkRecordsAndSendsVoice() throws Exception {
        View ptt = openVoiceScreen();
        // Recording starts on the down event, and speak() lets time pass before the release.
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        speak();
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

        String body = gateway.take("POST", "/api/v1/msg/voice").getBody().readUtf8();
        // The voice upload is a part named speech with the 3GPP audio type.
        assertTrue(body, body.contains("name=\"speech\"") && body.contains("audio/3gpp"));
        // A placeholder bubble marks the sent voice message.
        AppHost.waitFor("voice bubble", () -> bubbles().contains("\ud83c\udf99 Voice message"));
        // run-v is the id the voice POST answered with in openVoiceScreen, so this stt.complete
        // matches that message and shows its transcript.
        gateway.send("{\"type\":\"stt.complete\",\"runId\":\"run-v\",\"text\":\"turn on the lights\"}");
        AppHost.waitFor("transcript", () -> bubbles().contains("turn on the lights"));
    }

    @Test
    public void leavingTheVoiceScreenStopsAToggleRecording() throws Exception {
        // In toggle mode, a down and an up press start a recording and leave it running.
        activity.getPrefs().setPttMode("toggle");
        View ptt = openVoiceScreen();
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        speak();
        TabLayout tabs = activity.findViewById(R.id.chat_tabs);
        // Leaving for the text tab, then idling, must stop the recording and upload it.
        tabs.selectTab(tabs.getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();

        String body = gateway.take("POST", "/api/v1/msg/voice").getBody().readUtf8();
        assertTrue(body, body.contains("name=\"speech\""));
    }

    @Test
    public void cameraPictureIsSentAsJpeg() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        // The capture intent names the output file; the test writes into the cache file with the
        // same last path segment, which is where the app reads the picture from.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), output.getLastPathSegment()))) {
            out.write("jpeg".getBytes());
        }
        // The result carries no data, because the picture is in the output file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        String body = gateway.take("POST", "/api/v1/msg/file").getBody().readUtf8();
        // No caption was typed, so the body must have no message part.
        assertTrue(body, body.contains("Content-Type: image/jpeg") && !body.contains("name=\"message\""));
    }

    @Test
    public void cronAndStatusEventsReachTheChat() {
        // added makes a bubble from its summary, paused makes none, a finished run with error
        // status shows its error, and the status event adds no bubble.
        gateway.send("{\"type\":\"cron.event\",\"jobId\":\"j1\",\"action\":\"added\",\"summary\":\"nightly\"}");
        gateway.send("{\"type\":\"cron.event\",\"jobId\":\"j1\",\"action\":\"paused\"}");
        gateway.send("{\"type\":\"cron.event\",\"jobId\":\"j1\",\"action\":\"finished\",\"status\":\"error\",\"error\":\"boom\"}");
        gateway.send("{\"type\":\"status\",\"gateway\":\"connected\"}");
        // Three bubbles, counting the history message.
        AppHost.waitFor("cron bubbles", () -> bubbles().size() == 3);
        assertEquals(Arrays.asList("earlier", "Scheduled task created: nightly", "Scheduled task failed: boom"), bubbles());
        RecyclerView recycler = activity.findViewById(R.id.recycler_messages);
        // Child 1 is the first cron bubble, which must carry the Scheduled label.
        assertEquals("Scheduled", ((TextView) recycler.getChildAt(1).findViewById(R.id.text_label)).getText().toString());
        ChatViewModel viewModel = new ViewModelProvider(activity).get(ChatViewModel.class);
        // The status event sets the gateway status instead of adding to the list.
        AppHost.waitFor("status", () -> "connected".equals(viewModel.getGatewayStatus().getValue()));
    }

    /** Opens the voice tab and returns its push-to-talk button. */
    private View openVoiceScreen() {
        // The voice POST answers with id run-v, which later socket events refer to.
        gateway.answer("/api/v1/msg/voice", "{\"id\":\"run-v\"}");
        TabLayout tabs = activity.findViewById(R.id.chat_tabs);
        tabs.selectTab(tabs.getTabAt(1));
        // The voice tab's button appears only after the tab change is processed, so it is polled
        // for.
        AppHost.waitFor("voice screen", () -> activity.findViewById(R.id.btn_ptt) != null);
        return activity.findViewById(R.id.btn_ptt);
    }

    /** The microphone: what the recorder would have written, for longer than a tap. */
    private void speak() throws Exception {
        // The app takes the recording from this cache file; the 64 bytes only make it non-empty.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "ptt_recording.3gp"))) {
            out.write(new byte[64]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (10, 10) with no meta state, timed now.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    /** The texts of the message bubbles on screen, top to bottom. */
    private List<String> bubbles() {
        RecyclerView recycler = activity.findViewById(R.id.recycler_messages);
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView bind children for
        // its current data, with height for every bubble these tests create.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = recycler.getChildAt(i).findViewById(R.id.text_message);
            // Rows whose message text is hidden are skipped.
            if (text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }
}
