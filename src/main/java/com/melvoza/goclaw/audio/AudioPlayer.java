package com.melvoza.goclaw.audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

/**
 * Streams one audio URL at a time with MediaPlayer. Each play ends in exactly one of onCompleted
 * or onError; a new play replaces the current one, and stop() ends it quietly, with no callback.
 */
public class AudioPlayer {

    public interface PlaybackCallback {
        void onStarted();
        void onCompleted();
        void onError(String error);
    }

    private MediaPlayer player;

    public void play(String url, PlaybackCallback cb) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mp.setOnPreparedListener(p -> {
            p.start();
            cb.onStarted();
        });
        mp.setOnCompletionListener(p -> {
            release(p);
            cb.onCompleted();
        });
        // Returning true keeps MediaPlayer from also calling the completion listener.
        mp.setOnErrorListener((p, what, extra) -> {
            release(p);
            cb.onError("Playback error " + what + "/" + extra);
            return true;
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            release(mp);
            cb.onError("Cannot load " + url + ": " + e.getMessage());
        }
    }

    /** Stops and releases the current player, if any, without calling its callback. */
    public void stop() {
        if (player != null) release(player);
    }

    private void release(MediaPlayer mp) {
        if (player == mp) player = null;
        mp.release();
    }
}
