/*
 * Pairs each push-to-talk press with a release: onPttPressed builds and starts a MediaRecorder,
 * and onPttReleased stops it, judges whether the take is usable and reports the file or null to
 * the stored callback. The recorder field doubles as the "recording in progress" flag, so a second
 * press while recording, or a release with nothing recording, is ignored. Bluetooth SCO routing is
 * switched on before the recorder is built and switched off in releaseRecorder, so its lifetime
 * follows the recorder's. The standby flag only tracks the foreground state, so that onDestroy can
 * report its end.
 */
package com.melvoza.goclaw.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.bt.PttManager;
import com.melvoza.goclaw.notification.NotificationHelper;
import com.melvoza.goclaw.util.Prefs;

import java.io.File;

/**
 * Records push-to-talk audio from the microphone into ptt_recording.3gp in the cache dir: a press
 * starts it, a release stops it and hands the file to the callback. Standby keeps the service in
 * the foreground so presses still record while the app is in the background. All calls come from
 * the main thread.
 */
public class RecordingService extends Service {

    private static final String TAG = "RecordingService";
    /**
     * Identifies the standby notification passed to startForeground.
     */
    private static final int NOTIFICATION_ID = 4201;
    /** Shorter recordings cannot hold speech and are not sent. */
    private static final long MIN_RECORDING_MS = 500;

    /**
     * Events go to whichever callback setCallback last stored; every call site checks for null
     * first, so events with no callback registered are dropped.
     */
    public interface RecordingCallback {
        void onRecordingStarted();
        void onRecordingStopped(File audioFile);
        void onError(String error);
        void onMessage(String message);
        void onStandbyStarted();
        void onStandbyStopped();
    }

    /**
     * Returned from onBind so that a client bound in the same process can call the service's
     * methods directly.
     */
    public class RecordingBinder extends Binder {
        public RecordingService getService() {
            return RecordingService.this;
        }
    }

    private final IBinder binder = new RecordingBinder();
    private RecordingCallback callback;
    private Prefs prefs;
    private PttManager pttManager;
    /**
     * Plays the start and stop cues on the music stream at volume 80 out of 100; it is released in
     * onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Non-null exactly while a recording runs; onPttPressed and onPttReleased use it as their
     * guard.
     */
    private MediaRecorder recorder;
    private File outputFile;
    /**
     * The elapsedRealtime at a successful start; that clock is monotonic, so a change to the wall
     * clock cannot distort the measured duration.
     */
    private long startedAt;
    /**
     * Remembers whether this recording switched SCO on, so releaseRecorder tears down only what
     * was set up.
     */
    private boolean usingSco = false;
    private boolean standby = false;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        // Used only for its SCO setup and teardown.
        pttManager = new PttManager(this);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // A recording still running when the service is destroyed is stopped without any
        // onRecordingStopped; a stop with no data throws, and that is ignored here.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            releaseRecorder();
        }
        toneGenerator.release();
        // The foreground state ends with the service, so the callback is told that standby
        // stopped.
        if (standby) {
            standby = false;
            if (callback != null) callback.onStandbyStopped();
        }
        super.onDestroy();
    }

    public void setCallback(RecordingCallback callback) {
        this.callback = callback;
    }

    public boolean isInStandby() {
        return standby;
    }

    /** Puts the service in the foreground, with its notification, until it is destroyed. */
    public void startStandby() {
        // Tapping the ongoing notification opens MainActivity; recent Android versions require a
        // PendingIntent to declare its mutability, here immutable.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_STANDBY)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.ptt_standby_title))
                .setContentText(getString(R.string.ptt_standby_text))
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        // The manifest's foregroundServiceType (microphone) applies.
        startForeground(NOTIFICATION_ID, notification);
        standby = true;
        if (callback != null) callback.onStandbyStarted();
    }

    public void onPttPressed() {
        // A repeated press while recording does nothing, so one release always matches one start.
        if (recorder != null) return;
        // usingSco records whether SCO was set up, so that releaseRecorder tears it down.
        usingSco = useBluetooth();
        if (usingSco) pttManager.setupBluetoothAudio();
        // The same file name is reused, so each new press overwrites the previous recording.
        outputFile = new File(getCacheDir(), "ptt_recording.3gp");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // A quality setting of 1 gives 32000 Hz and any other value gives 16000 Hz; both use
            // mono AAC.
            recorder.setAudioSamplingRate(prefs.getRecordingQuality() == 1 ? 32000 : 16000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            // The setters follow MediaRecorder's required order: source, then output format, then
            // encoder, and prepare comes before start.
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Recorder failed to start", e);
            // On any failure the half-built recorder is released, which also undoes SCO, and
            // recorder becomes null, so the next press can try again.
            releaseRecorder();
            if (callback != null) callback.onError("Cannot record: " + e.getMessage());
            return;
        }
        // The duration is measured from a successful start, not from the press itself.
        startedAt = SystemClock.elapsedRealtime();
        cue(ToneGenerator.TONE_PROP_BEEP);
        if (callback != null) callback.onRecordingStarted();
    }

    public void onPttReleased() {
        if (recorder == null) return;
        // For example, a start at 10000 ms and a release at 10300 ms give 300, which is below
        // MIN_RECORDING_MS, so the take is discarded.
        long duration = SystemClock.elapsedRealtime() - startedAt;
        boolean captured = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio data was received.
            captured = false;
        }
        // The release comes before any callback, so a handler that starts a new recording finds
        // recorder null.
        releaseRecorder();
        // The stop cue plays even when no callback is registered; in that case the file is left on
        // disk and nothing is reported.
        cue(ToneGenerator.TONE_PROP_BEEP2);
        if (callback == null) return;
        // A take is discarded if stop failed, if it lasted under 500 ms, or if the file is empty;
        // the file is deleted and null is reported, so the caller still sees the recording end.
        if (!captured || duration < MIN_RECORDING_MS || outputFile.length() == 0) {
            outputFile.delete();
            callback.onMessage("Recording too short (" + duration + " ms), not sent");
            callback.onRecordingStopped(null);
        } else {
            callback.onRecordingStopped(outputFile);
        }
    }

    /** The recorder's peak amplitude since the last call; 0 when idle. */
    public int getAmplitude() {
        // A recorder in a bad state throws from getMaxAmplitude; 0 is returned instead, so a
        // caller that polls keeps running.
        if (recorder == null) return 0;
        try {
            return recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Expects a non-null recorder: onDestroy and onPttReleased check for one first, and
     * onPttPressed has just built it.
     */
    private void releaseRecorder() {
        recorder.release();
        recorder = null;
        if (usingSco) {
            pttManager.teardownBluetoothAudio();
            usingSco = false;
        }
    }

    /** "bluetooth" always uses the headset; "auto" uses it when one is connected. */
    private boolean useBluetooth() {
        String source = prefs.getAudioSource();
        if ("bluetooth".equals(source)) return true;
        // Any value other than "bluetooth" or "auto" means the phone's own microphone.
        if (!"auto".equals(source)) return false;
        AudioManager audioManager = getSystemService(AudioManager.class);
        // For "auto", any connected SCO input device, such as a headset microphone, counts.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
        }
        return false;
    }

    /** The start or stop cue: a short tone and a short vibration, each as the settings say. */
    private void cue(int tone) {
        // The tone lasts 120 ms; the vibration lasts 40 ms at the device's default amplitude.
        if (prefs.isPttSoundCues()) toneGenerator.startTone(tone, 120);
        if (prefs.isHapticFeedback()) {
            Vibrator vibrator = getSystemService(Vibrator.class);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }
}
