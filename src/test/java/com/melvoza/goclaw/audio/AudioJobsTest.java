/*
 * Exercises push-to-talk recording and the queue of spoken replies end to end. A Gateway stub
 * answers the voice upload and the run history, and reply and audio frames are pushed down its
 * events socket. ShadowMediaPlayer stands in for the player: every player created is collected in
 * players, and playing() matches one by URL and STARTED state, so a test can tell which clip is
 * sounding. Time moves by idling the paused main looper, often by LENGTH_MS plus 100 ms, which
 * carries a started clip past its end so that the next queued clip can start.
 */
package com.melvoza.goclaw.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.ChatMessage;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.ui.chat.MessageAdapter;
import com.melvoza.goclaw.util.Prefs;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push-to-talk recording and TTS playback, through MainActivity with the real services. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    /** Each clip's length: longer than any wait of the test on a loaded machine. */
    private static final int LENGTH_MS = 60_000;

    /**
     * Filled by the create listener in creation order; JUnit makes a new instance per test, so it
     * starts empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AppHost.Gateway gateway;
    private Prefs prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ChatViewModel chat;

    @Before
    public void setUp() throws IOException {
        AppHost.prepare();
        // Every data source reports a length of LENGTH_MS and a preparation delay of 0, so clips
        // start at once and end only when the clock passes 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The history holds one run, r0, whose input "earlier" shows up as message r0-user.
        gateway = new AppHost.Gateway().answer("/api/v1/msg/voice", "{\"id\":\"v1\"}")
                .answer("/api/v1/runs", "[{\"id\":\"r0\",\"inputText\":\"earlier\"}]");
        prefs = AppHost.pair(gateway.url(), "tok");
        controller = AppHost.launch();
        activity = controller.get();
        chat = new ViewModelProvider(activity).get(ChatViewModel.class);
        // The service binding completes asynchronously, so the tests wait for it before pressing.
        AppHost.waitFor("the recording service", () -> activity.getRecordingService() != null);
        // The history replaces the list when it comes, so replies are sent only once it is in.
        AppHost.waitFor("the history", () -> message("r0-user") != null);
    }

    @After
    public void tearDown() throws IOException {
        // Each test starts its own Gateway, so each one is shut down after its test.
        gateway.server.shutdown();
    }

    @Test
    public void pushToTalkSendsTheRecordingAndDropsATap() throws Exception {
        RecordingService service = activity.getRecordingService();
        // Right after launch the service is expected to sit in standby with a foreground
        // notification.
        assertTrue(service.isInStandby());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        activity.onScreenPttPressed();
        // Press and release with no time passing between them count as a tap.
        activity.onScreenPttReleased();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a tap sends no voice message", hasVoiceMessage());

        activity.onScreenPttPressed();
        // The test writes known bytes into the path it expects the recorder to use, so the upload
        // can be checked for them.
        File file = new File(activity.getCacheDir(), "ptt_recording.3gp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR-WB speech".getBytes());
        }
        // Two seconds pass between press and release, so this press counts as a recording rather
        // than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onScreenPttReleased();

        // The upload is expected to carry the 3GPP content type and the bytes written above.
        RecordedRequest upload = gateway.take("POST", "/api/v1/msg/voice");
        String body = upload.getBody().readUtf8();
        assertTrue(body.contains("audio/3gpp"));
        assertTrue(body.contains("#!AMR-WB speech"));
        assertTrue(hasVoiceMessage());
    }

    @Test
    public void bluetoothSourceRoutesTheRecordingOverSco() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The source preference is read at each press: "bluetooth" turns SCO on only for the
        // length of the press, and "phone" leaves it off.
        prefs.setAudioSource("bluetooth");
        activity.onScreenPttPressed();
        assertTrue(audio.isBluetoothScoOn());
        activity.onScreenPttReleased();
        assertFalse(audio.isBluetoothScoOn());

        prefs.setAudioSource("phone");
        activity.onScreenPttPressed();
        assertFalse(audio.isBluetoothScoOn());
        activity.onScreenPttReleased();
    }

    @Test
    public void ttsRepliesInOneBurstPlayOneAfterAnother() throws InterruptedException {
        reply("r1");
        reply("r2");
        // Both frames wait on the main queue before either is handled.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // The queue size is noted before sending, because the frames arrive on the server's
        // threads. The loop then waits up to 500 times 20 ms, 10 s, until both are queued, so one
        // idle handles them as a single burst.
        int queued = queue.internalGetSize();
        gateway.socket.send(audioFrame("r1", "/tts/1.mp3"));
        gateway.socket.send(audioFrame("r2", "/tts/2.mp3"));
        for (int i = 0; i < 500 && queue.internalGetSize() < queued + 2; i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        // The first frame starts playing and the second waits behind it.
        assertTrue(playing("/tts/1.mp3"));
        assertFalse(playing("/tts/2.mp3"));

        // Advancing 60100 ms carries r1 past its end, and its completion starts r2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 100));
        assertFalse(playing("/tts/1.mp3"));
        assertTrue(playing("/tts/2.mp3"));
    }

    @Test
    public void leavingTheAppEndsTheSpokenReply() {
        reply("r1");
        audio("r1", "/tts/1.mp3");
        AppHost.waitFor("r1 playing", () -> playing("/tts/1.mp3"));
        // Pausing, stopping and destroying the activity must leave no r1 player started.
        controller.pause().stop().destroy();
        assertFalse(playing("/tts/1.mp3"));
    }

    @Test
    public void aReplyWhoseAudioCannotLoadIsSkipped() {
        // addException makes setting this URL as a data source throw. r1 gets its audio URL yet
        // cannot play, and r2 must still play after it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gateway.url() + "/tts/1.mp3"),
                new IOException("unreachable"));
        reply("r1");
        reply("r2");
        audio("r1", "/tts/1.mp3");
        // Waiting until r1's audio has been handled fixes the order before r2's frame is sent.
        AppHost.waitFor("r1's audio", () -> hasAudio("r1"));
        audio("r2", "/tts/2.mp3");
        AppHost.waitFor("r2 playing", () -> playing("/tts/2.mp3"));
    }

    @Test
    public void manualPlaySuspendsAutoPlayUntilItEnds() {
        // r1 is playing by hand when r2's audio arrives; r2 is queued but only starts once the
        // manual play ends, 60100 ms later.
        playR1ByHand();
        reply("r2");
        audio("r2", "/tts/2.mp3");
        AppHost.waitFor("r2 queued", () -> hasAudio("r2"));
        assertFalse(playing("/tts/2.mp3"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 100));
        assertTrue(playing("/tts/2.mp3"));
    }

    @Test
    public void leavingTheTextChatStopsAManualPlay() {
        playR1ByHand();
        TabLayout tabs = activity.findViewById(R.id.chat_tabs);
        // Tab 1 leaves the text chat, which must stop the manual play and let auto-play resume for
        // r2.
        tabs.selectTab(tabs.getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the play ends with the screen", playing("/tts/1.mp3"));
        reply("r2");
        audio("r2", "/tts/2.mp3");
        AppHost.waitFor("r2 playing", () -> playing("/tts/2.mp3"));
    }

    /** r1's reply auto-plays to its end, then its row's Play starts it again by hand. */
    private void playR1ByHand() {
        reply("r1");
        audio("r1", "/tts/1.mp3");
        AppHost.waitFor("r1 playing", () -> playing("/tts/1.mp3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 100));
        assertFalse(playing("/tts/1.mp3"));

        RecyclerView list = activity.findViewById(R.id.recycler_messages);
        // Takes the last row as r1's reply, the latest message in the list.
        int position = ((MessageAdapter) list.getAdapter()).getCurrentList().size() - 1;
        // A list that changed after the last frame lays out only on the next one, so the clock moves.
        AppHost.waitFor("r1's row", () -> {
            // Each check advances the clock by one 16 ms frame so the RecyclerView can lay out the
            // new row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing("/tts/1.mp3"));
    }

    private void reply(String runId) {
        // A chat.final frame with text content; the resulting message takes the runId as its id,
        // which is what message(runId) looks up.
        gateway.send("{\"type\":\"chat.final\",\"runId\":\"" + runId
                + "\",\"message\":{\"content\":[{\"type\":\"text\",\"text\":\"Hello\"}]}}");
        AppHost.waitFor("reply " + runId, () -> message(runId) != null);
    }

    private void audio(String runId, String path) {
        gateway.send(audioFrame(runId, path));
    }

    private static String audioFrame(String runId, String path) {
        // The audio URL is a path; playing() prefixes gateway.url(), so the app is expected to
        // resolve it against the server.
        return "{\"type\":\"chat.audio\",\"runId\":\"" + runId + "\",\"url\":\"" + path + "\"}";
    }

    private ChatMessage message(String id) {
        List<ChatMessage> messages = chat.getMessages().getValue();
        if (messages != null) {
            // Linear search by id; returns null while the list is unset or the message has not
            // arrived.
            for (ChatMessage m : messages) if (id.equals(m.getId())) return m;
        }
        return null;
    }

    private boolean hasAudio(String runId) {
        // Callers use this only after reply(runId) has waited for the message, so the lookup finds
        // it.
        return message(runId).getAudioUrl() != null;
    }

    private boolean hasVoiceMessage() {
        List<ChatMessage> messages = chat.getMessages().getValue();
        if (messages != null) {
            for (ChatMessage m : messages) if (m.getType() == ChatMessage.Type.VOICE) return true;
        }
        return false;
    }

    private boolean playing(String path) {
        // The gateway URL plus the path gives the full URL the player was given, and matching is
        // by equality of that source.
        DataSource source = DataSource.toDataSource(gateway.url() + path);
        for (ShadowMediaPlayer p : players) {
            if (source.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED) return true;
        }
        return false;
    }
}
