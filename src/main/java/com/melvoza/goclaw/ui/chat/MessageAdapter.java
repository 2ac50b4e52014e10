/*
 * Shows a chat transcript in a RecyclerView with three row layouts (user, AI and system), chosen
 * by message role, and plays audio for rows that carry an audio URL. ListAdapter diffs each
 * submitted list by message id and by the fields the rows display. Playback state is two message
 * ids: currentlyPlayingId for taps handled here through a single AudioPlayer, and autoPlayingId
 * set from outside through setAutoPlayingId. A bound row shows Stop when either id matches it. Row
 * refreshes go through notifyOnMain so that calls from other threads still notify on the main
 * thread, and an optional PlaybackListener hears of manual starts, manual ends and requests to
 * stop auto-play.
 */
package com.melvoza.goclaw.ui.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.audio.AudioPlayer;
import com.melvoza.goclaw.model.ChatMessage;

import java.util.Calendar;
import java.util.Objects;

public class MessageAdapter extends ListAdapter<ChatMessage, RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_AI = 1;
    private static final int VIEW_TYPE_SYSTEM = 2;

    /**
     * Rows are matched by id alone, so an edited message keeps its row. Contents compare only what
     * the rows show, so a change to timestamp or file size alone does not rebind a row.
     */
    private static final DiffUtil.ItemCallback<ChatMessage> DIFF_CALLBACK = new DiffUtil.ItemCallback<ChatMessage>() {
        @Override
        public boolean areItemsTheSame(@NonNull ChatMessage oldItem, @NonNull ChatMessage newItem) {
            return Objects.equals(oldItem.getId(), newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull ChatMessage oldItem, @NonNull ChatMessage newItem) {
            // A streaming AI reply whose text grows or whose partial flag flips fails this check,
            // so its row is rebound with the new text.
            return Objects.equals(oldItem.getText(), newItem.getText())
                    && oldItem.isPartial() == newItem.isPartial()
                    && Objects.equals(oldItem.getAudioUrl(), newItem.getAudioUrl())
                    && Objects.equals(oldItem.getServerRunId(), newItem.getServerRunId())
                    && oldItem.isCron() == newItem.isCron()
                    && oldItem.getType() == newItem.getType()
                    && Objects.equals(oldItem.getFileName(), newItem.getFileName());
        }
    };

    private final String baseUrl;
    private final boolean showTimestamps;
    /**
     * Created once in the constructor and shared by every row; only manual plays go through it.
     */
    private AudioPlayer audioPlayer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both ids are message ids, and null means nothing is playing in that mode.
     */
    private String currentlyPlayingId; // manual play tracking
    private String autoPlayingId; // auto-play tracking
    private PlaybackListener playbackListener;

    public interface PlaybackListener {
        /** Called when a manual (user-tapped) play starts. */
        void onManualPlayStarted();
        /** Called when a manual play finishes or is stopped. */
        void onManualPlayFinished();
        /** Called when the user stops an auto-play. */
        void onStopAutoPlay();
    }

    /**
     * May be left null; every call site checks for null before calling it.
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    public MessageAdapter(String baseUrl, boolean showTimestamps) {
        super(DIFF_CALLBACK);
        this.baseUrl = baseUrl;
        this.showTimestamps = showTimestamps;
        this.audioPlayer = new AudioPlayer();
    }

    /** Ends a manual play when its screen goes away, as the row's Stop would. */
    public void stopManualPlay() {
        // Returns early when nothing manual is playing, so the listener is not told twice that
        // playback finished.
        if (currentlyPlayingId == null) return;
        audioPlayer.stop();
        currentlyPlayingId = null;
        if (playbackListener != null) playbackListener.onManualPlayFinished();
    }

    /**
     * Both the old and the new rows are rebound, so the old one redraws with Play and the new one
     * with Stop. Passing null only clears the old row.
     */
    public void setAutoPlayingId(String id) {
        String old = this.autoPlayingId;
        this.autoPlayingId = id;
        // Refresh old and new auto-playing items
        if (old != null) {
            refreshItemById(old);
        }
        if (id != null) {
            refreshItemById(id);
        }
    }

    /**
     * Linear scan that stops at the first match; an id no longer in the list refreshes nothing.
     * Every message in the list needs a non-null id.
     */
    private void refreshItemById(String msgId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getId().equals(msgId)) {
                notifyOnMain(i);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // SYSTEM is checked first; every role other than SYSTEM and USER falls through to the AI
        // layout.
        ChatMessage msg = getItem(position);
        if (msg.getRole() == com.melvoza.goclaw.model.ChatMessage.Role.SYSTEM) return VIEW_TYPE_SYSTEM;
        return msg.getRole() == com.melvoza.goclaw.model.ChatMessage.Role.USER
                ? VIEW_TYPE_USER : VIEW_TYPE_AI;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than USER or SYSTEM inflates the AI layout, which matches the
        // fallback in getItemViewType.
        if (viewType == VIEW_TYPE_USER) {
            View view = inflater.inflate(R.layout.item_message_user, parent, false);
            return new UserViewHolder(view);
        } else if (viewType == VIEW_TYPE_SYSTEM) {
            View view = inflater.inflate(R.layout.item_message_system, parent, false);
            return new SystemViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_message_ai, parent, false);
            return new AiViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage msg = getItem(position);
        if (holder instanceof UserViewHolder) {
            ((UserViewHolder) holder).bind(msg);
        } else if (holder instanceof SystemViewHolder) {
            ((SystemViewHolder) holder).bind(msg);
        } else if (holder instanceof AiViewHolder) {
            ((AiViewHolder) holder).bind(msg);
        }
    }

    /** Dispatch notifyItemChanged on main thread if not already there. */
    private void notifyOnMain(int position) {
        // notifyItemChanged must run on the main thread, so calls from other threads are posted to
        // mainHandler. A negative position, such as NO_POSITION when the message has left the
        // list, is skipped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (position >= 0) notifyItemChanged(position);
        } else {
            // The index is fixed when the post is queued; it is not looked up again when the post
            // runs.
            mainHandler.post(() -> {
                if (position >= 0) notifyItemChanged(position);
            });
        }
    }

    /** Reset playing state and notify on main thread. */
    private void clearPlayingState(int position) {
        // Clears the manual id whichever message owned it; called only from the playback
        // completion and error callbacks.
        currentlyPlayingId = null;
        notifyOnMain(position);
    }

    /** Find the previously playing item by ID and refresh it so its button shows Play. */
    private void refreshPreviousItem(String prevId) {
        // Called only from the click handler, which runs on the main thread, so it notifies
        // directly instead of going through notifyOnMain.
        if (prevId == null) return;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getId().equals(prevId)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /** Bind play/stop button and wire up AudioPlayer playback (supports manual and auto-play). */
    private void bindAudioControls(LinearLayout audioControls, ImageButton btnPlay,
                                   TextView textAudioStatus, ChatMessage msg, String audioUrl) {
        // A null or empty URL hides the controls entirely.
        if (audioUrl != null && !audioUrl.isEmpty()) {
            audioControls.setVisibility(View.VISIBLE);
            // The icon and label reflect the two ids at bind time. Changing either id must be
            // followed by a refresh of the affected rows, or they keep showing stale state.
            boolean isManualPlaying = msg.getId().equals(currentlyPlayingId);
            boolean isAutoPlaying = msg.getId().equals(autoPlayingId);
            boolean isPlaying = isManualPlaying || isAutoPlaying;

            btnPlay.setImageResource(isPlaying ? R.drawable.ic_stop : R.drawable.ic_play);
            textAudioStatus.setText(isPlaying ? "Playing..." : "Audio");

            // The handler reads both ids again at click time, because they may have changed since
            // this row was bound.
            btnPlay.setOnClickListener(v -> {
                boolean currentlyAuto = msg.getId().equals(autoPlayingId);
                boolean currentlyManual = msg.getId().equals(currentlyPlayingId);

                // When a row matches both ids, the auto-play branch takes precedence.
                if (currentlyAuto) {
                    // Stop auto-play via listener
                    if (playbackListener != null) playbackListener.onStopAutoPlay();
                    // Only this button is reset here. autoPlayingId is left as it is, and the
                    // listener's owner can clear it through setAutoPlayingId(null).
                    btnPlay.setImageResource(R.drawable.ic_play);
                    textAudioStatus.setText("Audio");
                } else if (currentlyManual) {
                    // Stop manual playback
                    audioPlayer.stop();
                    currentlyPlayingId = null;
                    btnPlay.setImageResource(R.drawable.ic_play);
                    textAudioStatus.setText("Audio");
                    if (playbackListener != null) playbackListener.onManualPlayFinished();
                } else {
                    // Start manual play and notify the listener
                    if (playbackListener != null) playbackListener.onManualPlayStarted();
                    // The previous id is saved before it is overwritten, so that row can be
                    // redrawn with Play.
                    String prevId = currentlyPlayingId;
                    currentlyPlayingId = msg.getId();
                    btnPlay.setImageResource(R.drawable.ic_stop);
                    textAudioStatus.setText("Playing...");
                    // The position is found by id through a list scan, not taken from a holder.
                    int pos = getBindingAdapterPosition(msg);
                    notifyOnMain(pos);
                    refreshPreviousItem(prevId);

                    // A URL not starting with "http" (which also covers https) is treated as
                    // relative and appended to baseUrl; for example, "/media/a.ogg" with baseUrl
                    // "B" becomes "B/media/a.ogg".
                    String fullUrl = audioUrl.startsWith("http") ? audioUrl : baseUrl + audioUrl;
                    // Completion and error handle the state the same way. The row refresh goes
                    // through notifyOnMain, and the listener call is posted to mainHandler.
                    audioPlayer.play(fullUrl, new AudioPlayer.PlaybackCallback() {
                        @Override public void onStarted() {}
                        @Override
                        public void onCompleted() {
                            // The position is looked up again at the end of playback, since the
                            // list may have changed meanwhile. If the message is gone, NO_POSITION
                            // is returned and no row is notified.
                            clearPlayingState(getBindingAdapterPosition(msg));
                            if (playbackListener != null) mainHandler.post(() -> playbackListener.onManualPlayFinished());
                        }
                        @Override
                        public void onError(String error) {
                            clearPlayingState(getBindingAdapterPosition(msg));
                            if (playbackListener != null) mainHandler.post(() -> playbackListener.onManualPlayFinished());
                        }
                    });
                }
            });
        } else {
            audioControls.setVisibility(View.GONE);
        }
    }

    /** Safely get current binding position for a message. */
    private int getBindingAdapterPosition(ChatMessage msg) {
        // Returns the list index of the first item with the same id, or NO_POSITION (-1) when
        // there is none.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getId().equals(msg.getId())) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /** Show/hide timestamp based on visibility flag. */
    private void bindTimestamp(TextView textTime, ChatMessage msg) {
        // A zero or negative timestamp counts as absent and hides the time view.
        if (showTimestamps && msg.getTimestamp() > 0) {
            textTime.setVisibility(View.VISIBLE);
            textTime.setText(formatTimestamp(msg.getTimestamp()));
        } else {
            textTime.setVisibility(View.GONE);
        }
    }

    /** Format timestamp: today shows "HH:mm", this week shows "EEE HH:mm", older shows "dd MMM HH:mm". */
    private String formatTimestamp(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar msgCal = Calendar.getInstance();
        msgCal.setTimeInMillis(timestamp);

        // Compares the calendar day in the device's default time zone, not a 24-hour window.
        boolean isToday = now.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR);
        if (isToday) {
            return DateFormat.format("HH:mm", timestamp).toString();
        }

        // Integer division truncates, so 6.9 days ago gives 6 and the weekday form, while 7.0 days
        // gives the dated form. A message from late yesterday gives 0 and also gets the weekday
        // form. A timestamp in the future on another day gives a negative difference and the
        // weekday form.
        long diffMs = now.getTimeInMillis() - timestamp;
        // The L suffix makes the product 86,400,000 a long before it is used in the long
        // subtraction result's division.
        long oneDayMs = 24 * 60 * 60 * 1000L;
        if (diffMs / oneDayMs < 7) {
            return DateFormat.format("EEE HH:mm", timestamp).toString();
        }

        return DateFormat.format("dd MMM HH:mm", timestamp).toString();
    }

    /** User message ViewHolder. */
    class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView textMessage;
        final TextView textTime;
        final LinearLayout audioControls;
        final ImageButton btnPlay;
        final TextView textAudioStatus;
        final LinearLayout fileAttachment;
        final TextView textFileName;
        final TextView textFileSize;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            textMessage = itemView.findViewById(R.id.text_message);
            textTime = itemView.findViewById(R.id.text_time);
            audioControls = itemView.findViewById(R.id.audio_controls);
            btnPlay = itemView.findViewById(R.id.btn_play);
            textAudioStatus = itemView.findViewById(R.id.text_audio_status);
            fileAttachment = itemView.findViewById(R.id.file_attachment);
            textFileName = itemView.findViewById(R.id.text_file_name);
            textFileSize = itemView.findViewById(R.id.text_file_size);
        }

        void bind(ChatMessage msg) {
            String text = msg.getText();
            String audioUrl = msg.getAudioUrl();

            // A voice message without a transcript shows "Transcribing..." while its audio exists,
            // and a fixed voice label otherwise.
            if (msg.getType() == ChatMessage.Type.VOICE && (text == null || text.isEmpty())) {
                textMessage.setVisibility(View.VISIBLE);
                if (audioUrl != null && !audioUrl.isEmpty()) {
                    textMessage.setText("Transcribing...");
                } else {
                    textMessage.setText("\ud83c\udf99 Voice message");
                }
            } else if (text != null && !text.isEmpty()) {
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(text);
            } else {
                textMessage.setVisibility(View.GONE);
            }

            // User rows share the same play and stop logic as AI rows.
            bindAudioControls(audioControls, btnPlay, textAudioStatus, msg, audioUrl);

            // The file card needs both the FILE type and a non-null name; otherwise it is hidden.
            if (msg.getType() == ChatMessage.Type.FILE && msg.getFileName() != null) {
                fileAttachment.setVisibility(View.VISIBLE);
                textFileName.setText(msg.getFileName());
                textFileSize.setText(formatSize(msg.getFileSize()));
            } else {
                fileAttachment.setVisibility(View.GONE);
            }

            bindTimestamp(textTime, msg);
        }
    }

    /** System message ViewHolder with a "Scheduled" or "System" label. */
    class SystemViewHolder extends RecyclerView.ViewHolder {
        final TextView textLabel;
        final TextView textMessage;
        final TextView textTime;

        SystemViewHolder(@NonNull View itemView) {
            super(itemView);
            textLabel = itemView.findViewById(R.id.text_label);
            textMessage = itemView.findViewById(R.id.text_message);
            textTime = itemView.findViewById(R.id.text_time);
        }

        void bind(ChatMessage msg) {
            // The cron flag alone picks the label.
            textLabel.setText(msg.isCron() ? "Scheduled" : "System");

            String text = msg.getText();
            if (text != null && !text.isEmpty()) {
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(text);
            } else {
                textMessage.setVisibility(View.GONE);
            }

            bindTimestamp(textTime, msg);
        }
    }

    /** AI message ViewHolder. */
    class AiViewHolder extends RecyclerView.ViewHolder {
        final TextView textMessage;
        final TextView textTime;
        final LinearLayout audioControls;
        final ImageButton btnPlay;
        final TextView textAudioStatus;
        final ImageButton btnShare;

        AiViewHolder(@NonNull View itemView) {
            super(itemView);
            textMessage = itemView.findViewById(R.id.text_message);
            textTime = itemView.findViewById(R.id.text_time);
            audioControls = itemView.findViewById(R.id.audio_controls);
            btnPlay = itemView.findViewById(R.id.btn_play);
            textAudioStatus = itemView.findViewById(R.id.text_audio_status);
            btnShare = itemView.findViewById(R.id.btn_share);
        }

        void bind(ChatMessage msg) {
            String text = msg.getText();
            // Real text takes priority. A partial reply with no text yet shows "..." so the bubble
            // stays visible.
            if (text != null && !text.isEmpty()) {
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(text);
            } else if (msg.isPartial()) {
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText("...");
            } else {
                textMessage.setVisibility(View.GONE);
            }
            // Partial replies are dimmed to 70% opacity and return to full opacity once the
            // message stops being partial.
            textMessage.setAlpha(msg.isPartial() ? 0.7f : 1.0f);

            bindAudioControls(audioControls, btnPlay, textAudioStatus, msg, msg.getAudioUrl());
            bindTimestamp(textTime, msg);

            // Share button - only visible when not partial and has text
            String shareText = msg.getText();
            // The shared text is captured at bind time. Because text and partial are diffed, a
            // later rebind updates both the text and the button's visibility.
            if (shareText != null && !shareText.isEmpty() && !msg.isPartial()) {
                btnShare.setVisibility(View.VISIBLE);
                btnShare.setOnClickListener(v -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, shareText);
                    // The chooser is launched from the clicked view's context.
                    v.getContext().startActivity(Intent.createChooser(send, "Share"));
                });
            } else {
                btnShare.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Thresholds are binary: 1536 gives "1.5 KB", 1048576 gives "1.0 MB", and anything under 1024
     * is shown as whole bytes. String.format uses the default locale, so the decimal separator can
     * be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else if (bytes >= 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return bytes + " B";
    }

}
