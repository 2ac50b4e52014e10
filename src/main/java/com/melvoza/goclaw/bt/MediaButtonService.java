/*
 * Runs a media session so that media button key events reach the app and become push-to-talk press
 * and release calls. onCreate builds a session backed by an ExoPlayer. The session callback pulls
 * the KeyEvent out of each media button intent and, for key-down events only, maps fast forward to
 * press and rewind to release on the callback set through setCallback. Until a callback is set,
 * events get only the default handling. onDestroy releases the player and then the session.
 */
package com.melvoza.goclaw.bt;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * MediaSession-based PTT button handler.
 *
 * The PTT button sends KEYCODE_MEDIA_FAST_FORWARD on press,
 * KEYCODE_MEDIA_REWIND on release — we detect both.
 */
public class MediaButtonService extends MediaSessionService {

    private static final String TAG = "MediaButtonSvc";

    private MediaSession mediaSession;
    /**
     * Handed out by onBind whenever the superclass yields no session binder.
     */
    private final IBinder binder = new LocalBinder();

    public interface MediaButtonCallback {
        void onPttPressed();
        void onPttReleased();
    }

    /**
     * Null until setCallback runs; while it is null, every event passes straight to the default
     * handling.
     */
    private MediaButtonCallback callback;

    public class LocalBinder extends Binder {
        public MediaButtonService getService() {
            return MediaButtonService.this;
        }
    }

    /**
     * A media controller or browser bind gets the session's binder. Every other bind returns
     * LocalBinder, so a client in the same process can reach this service and call setCallback.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder sessionBinder = super.onBind(intent);
        return sessionBinder != null ? sessionBinder : binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The session requires a player. It is released in onDestroy before the session.
        ExoPlayer player = new ExoPlayer.Builder(this).build();

        mediaSession = new MediaSession.Builder(this, player)
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(
                            MediaSession session,
                            MediaSession.ControllerInfo controllerInfo,
                            Intent mediaButtonIntent) {

                        // getExtras can be null and the extra may not be a KeyEvent, so both are
                        // checked before the cast.
                        Object keyObj = (mediaButtonIntent.getExtras() != null)
                                ? mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT)
                                : null;
                        KeyEvent event = (keyObj instanceof KeyEvent) ? (KeyEvent) keyObj : null;

                        // Only ACTION_DOWN is acted on. The key-up of the same physical press also
                        // arrives here and would otherwise fire the callback a second time.
                        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || callback == null) {
                            return MediaSession.Callback.super.onMediaButtonEvent(session, controllerInfo, mediaButtonIntent);
                        }

                        int keyCode = event.getKeyCode();
                        Log.d(TAG, "Media key: " + keyCode);

                        // Press and release are separate keys rather than the down and up of one
                        // key. A full hold is therefore two key-down events: fast forward, then
                        // rewind.
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                            callback.onPttPressed();
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                            callback.onPttReleased();
                        }

                        // Handled keys still go on to the default handling, and its result is
                        // returned.
                        return MediaSession.Callback.super.onMediaButtonEvent(session, controllerInfo, mediaButtonIntent);
                    }
                })
                .build();

        Log.d(TAG, "MediaSession created");
    }

    public void setCallback(MediaButtonCallback callback) {
        this.callback = callback;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            // The player is released before the session, and the field is nulled so a repeated
            // onDestroy skips this block.
            mediaSession.getPlayer().release();
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
}
