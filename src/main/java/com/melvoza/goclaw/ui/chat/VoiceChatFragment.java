/*
 * A push-to-talk screen that shows the same activity-scoped ChatViewModel message list as the text
 * chat and turns touches on one button into press and release calls on MainActivity. On each touch
 * the mode is read from Prefs: in hold mode it records while the finger is down, and in toggle
 * mode each release inside the button flips recording on or off. While recording, a main-thread
 * Handler reads the bound RecordingService's amplitude every 80 ms and redraws the button ring to
 * match. pttActive gates that loop, and toggleRecording holds toggle state so drags, cancels and
 * view destruction can end it.
 */
package com.melvoza.goclaw.ui.chat;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.util.Prefs;

public class VoiceChatFragment extends Fragment {

    private ChatViewModel viewModel;
    private MessageAdapter adapter;
    private RecyclerView recyclerMessages;

    private FrameLayout btnPtt;
    private TextView textPttLabel;

    /**
     * True while recording in either mode; the polling runnable stops rescheduling itself once
     * this turns false.
     */
    private boolean pttActive = false;
    /**
     * Set only in toggle mode, and lets MOVE, CANCEL and onDestroyView end a toggle recording.
     */
    private boolean toggleRecording = false;
    /**
     * Bound to the main looper so polling and drawable updates run on the UI thread.
     */
    private final android.os.Handler amplitudeHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable amplitudeRunnable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        recyclerMessages = view.findViewById(R.id.recycler_messages);
        btnPtt = view.findViewById(R.id.btn_ptt);

        // Read prefs and setup after views are found
        com.melvoza.goclaw.util.Prefs prefs =
                ((MainActivity) requireActivity()).getPrefs();
        textPttLabel = view.findViewById(R.id.text_ptt_label);
        // The label is set to its idle text from the current mode before any touch arrives.
        updatePttLabel(prefs, false);

        adapter = new MessageAdapter(prefs.getServerUrl(), prefs.isShowTimestamps());
        adapter.setPlaybackListener(new MessageAdapter.PlaybackListener() {
            @Override
            public void onStopAutoPlay() {
                ((MainActivity) requireActivity()).stopCurrentAutoPlay();
            }

            @Override
            public void onManualPlayStarted() {
                ((MainActivity) requireActivity()).onManualPlayStarted();
            }

            @Override
            public void onManualPlayFinished() {
                ((MainActivity) requireActivity()).onManualPlayFinished();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        layoutManager.setStackFromEnd(true);
        recyclerMessages.setLayoutManager(layoutManager);
        recyclerMessages.setAdapter(adapter);

        viewModel.getMessages().observe(getViewLifecycleOwner(), messages -> {
            adapter.submitList(messages);
            if (messages != null && !messages.isEmpty()) {
                recyclerMessages.post(() ->
                        recyclerMessages.smoothScrollToPosition(messages.size() - 1));
            }
        });

        viewModel.getAutoPlayingId().observe(getViewLifecycleOwner(),
                id -> adapter.setAutoPlayingId(id));

        viewModel.getPlaySoundEvent().observe(getViewLifecycleOwner(), event -> {
            if (event != null) {
                playNotificationSound();
                viewModel.clearSoundEvent();
            }
        });

        btnPtt.setOnTouchListener((v, event) -> {
            // prefs read fresh each touch to respect setting changes
            com.melvoza.goclaw.util.Prefs p =
                    ((MainActivity) requireActivity()).getPrefs();
            // Handled actions return true so the button keeps receiving the rest of the gesture.
            if (p.isPttToggleMode()) {
                switch (event.getAction()) {
                    // DOWN does nothing in toggle mode, but it must return true or the matching UP
                    // would never arrive.
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!isInsideBounds(v, event)) {
                            // Release outside the button only stops an active recording, never starts one.
                            if (toggleRecording) stopToggleRecording(p);
                            return true;
                        }
                        // A release inside the button (with slop) flips state: 1st tap starts, 2nd
                        // tap stops.
                        if (toggleRecording) {
                            stopToggleRecording(p);
                        } else {
                            startToggleRecording(p);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Stop recording if user drags outside button bounds
                        if (toggleRecording && !isInsideBounds(v, event)) {
                            stopToggleRecording(p);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        if (toggleRecording) stopToggleRecording(p);
                        return true;
                }
            } else {
                // In hold mode, MOVE falls through to return false, so dragging off the button
                // keeps recording until UP or CANCEL.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pttActive = true;
                        updatePttVisual(true);
                        ((MainActivity) requireActivity()).onScreenPttPressed();
                        startAmplitudePolling();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pttActive = false;
                        updatePttVisual(false);
                        ((MainActivity) requireActivity()).onScreenPttReleased();
                        stopAmplitudePolling();
                        return true;
                }
            }
            return false;
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A toggle recording ends with its screen, so the activity stops it and the next view
        // starts idle.
        if (toggleRecording) stopToggleRecording(((MainActivity) requireActivity()).getPrefs());
        stopAmplitudePolling();
        adapter.stopManualPlay();
    }

    /**
     * toggleRecording is set first so events that follow see the new state; the activity call is
     * what starts recording.
     */
    private void startToggleRecording(Prefs prefs) {
        toggleRecording = true;
        pttActive = true;
        updatePttVisual(true);
        updatePttLabel(prefs, true);
        ((MainActivity) requireActivity()).onScreenPttPressed();
        startAmplitudePolling();
    }

    private void stopToggleRecording(Prefs prefs) {
        toggleRecording = false;
        pttActive = false;
        updatePttVisual(false);
        updatePttLabel(prefs, false);
        ((MainActivity) requireActivity()).onScreenPttReleased();
        stopAmplitudePolling();
    }

    /**
     * Toggle mode shows a tap or tap-to-stop label. Hold mode always shows the hold label,
     * whatever the recording state.
     */
    private void updatePttLabel(Prefs prefs, boolean recording) {
        if (textPttLabel == null) return;
        if (prefs.isPttToggleMode()) {
            textPttLabel.setText(recording ? R.string.ptt_tap_stop : R.string.ptt_tap);
        } else {
            textPttLabel.setText(R.string.ptt_hold);
        }
    }

    private boolean isInsideBounds(View v, MotionEvent event) {
        // Slop is 16 dp; at density 2.0 it is 32 px, so on a 100 px wide button x is accepted from
        // -32 to 132.
        int slop = (int) (16f * getResources().getDisplayMetrics().density);
        return event.getX() >= -slop && event.getX() <= v.getWidth() + slop &&
                event.getY() >= -slop && event.getY() <= v.getHeight() + slop;
    }

    private void updatePttVisual(boolean pressed) {
        if (btnPtt == null) return;
        // A new drawable is built on each call. The idle stroke width of 2 is in pixels, not dp.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        if (pressed) {
            gd.setColor(ContextCompat.getColor(requireContext(), R.color.accent));
        } else {
            gd.setColor(ContextCompat.getColor(requireContext(), R.color.ptt_idle));
            gd.setStroke(2, ContextCompat.getColor(requireContext(), R.color.accent));
        }
        btnPtt.setBackground(gd);
    }

    private void startAmplitudePolling() {
        // The first tick is posted at once, and each tick reposts itself after 80 ms.
        amplitudeRunnable = new Runnable() {
            @Override
            public void run() {
                // isAdded guards requireActivity, which would throw once the fragment is detached.
                if (!pttActive || !isAdded()) return;

                MainActivity activity = (MainActivity) requireActivity();
                // If the service is not bound yet, the ring is not drawn but polling keeps going,
                // so it picks up once binding completes.
                if (activity.isRecordingBound()) {
                    com.melvoza.goclaw.audio.RecordingService svc = activity.getRecordingService();
                    if (svc != null) {
                        int amp = svc.getAmplitude();
                        updateAmplitudeRing(amp);
                    }
                }
                amplitudeHandler.postDelayed(this, 80);
            }
        };
        amplitudeHandler.post(amplitudeRunnable);
    }

    private void stopAmplitudePolling() {
        // Removing the queued callback stops the loop even if pttActive is still true.
        if (amplitudeRunnable != null) {
            amplitudeHandler.removeCallbacks(amplitudeRunnable);
            amplitudeRunnable = null;
        }
    }

    private void updateAmplitudeRing(int amplitude) {
        if (btnPtt == null || !isAdded()) return;

        // Map amplitude (saturating at 20000) to stroke width 2..8 dp
        float normalized = Math.min(1.0f, amplitude / 20000f);
        int minDp = 2;
        int rangeDp = 6;
        int strokeDp = (int) (minDp + normalized * rangeDp);
        int strokePx = (int) (strokeDp * getResources().getDisplayMetrics().density);

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(ContextCompat.getColor(requireContext(), R.color.accent));
        gd.setStroke(strokePx, ContextCompat.getColor(requireContext(), R.color.ptt_ring_end));
        btnPtt.setBackground(gd);
    }

    private void playNotificationSound() {
        // Sound failures are swallowed, so a missing or failing ringtone never interrupts the
        // chat.
        try {
            Uri soundUri = android.media.RingtoneManager
                    .getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone ringtone = android.media.RingtoneManager
                    .getRingtone(requireContext(), soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
        }
    }
}
