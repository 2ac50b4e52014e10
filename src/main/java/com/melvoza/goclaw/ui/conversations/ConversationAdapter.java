/*
 * Binds each SessionInfo to a row in a RecyclerView list, showing its display name, message count
 * and last activity, with a dot colored by whether it is the current session. Rows are diffed by
 * session key through DIFF_CALLBACK. The current-session highlight is held apart from the list, so
 * changing it rebinds every row. Taps and long presses go to the listener with the row's
 * SessionInfo. Display names come from nicknames in Prefs, falling back to the raw session key.
 */
package com.melvoza.goclaw.ui.conversations;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.SessionInfo;
import com.melvoza.goclaw.util.Prefs;

import java.util.Objects;

public class ConversationAdapter
        extends ListAdapter<SessionInfo, ConversationAdapter.ConversationViewHolder> {

    /**
     * Receives row actions: a tap reports onConversationClick and a long press reports
     * onConversationDelete.
     */
    public interface OnConversationClickListener {
        void onConversationClick(SessionInfo session);
        void onConversationDelete(SessionInfo session);
    }

    /**
     * Rows match by session key alone, and a matched row is rebound only when key, messageCount or
     * lastActivity differ. The nickname and the current-session highlight are not part of this
     * check.
     */
    private static final DiffUtil.ItemCallback<SessionInfo> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<SessionInfo>() {
                @Override
                public boolean areItemsTheSame(@NonNull SessionInfo a, @NonNull SessionInfo b) {
                    return Objects.equals(a.session, b.session);
                }
                @Override
                public boolean areContentsTheSame(@NonNull SessionInfo a, @NonNull SessionInfo b) {
                    return Objects.equals(a.session, b.session)
                            && a.messageCount == b.messageCount
                            && Objects.equals(a.lastActivity, b.lastActivity);
                }
            };

    /**
     * Session key of the highlighted row; when null, no row matches it.
     */
    private String currentSession;
    private final Prefs prefs;
    private final OnConversationClickListener listener;

    public ConversationAdapter(String currentSession, Prefs prefs, OnConversationClickListener listener) {
        super(DIFF_CALLBACK);
        this.currentSession = currentSession;
        this.prefs = prefs;
        this.listener = listener;
    }

    public void setCurrentSession(String session) {
        this.currentSession = session;
        // A full rebind is needed because the highlight depends on this field, which the diff
        // callback never compares.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        SessionInfo session = getItem(position);
        holder.bind(session);
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        final View statusDot;
        final TextView sessionName;
        final TextView lastMessage;
        final TextView messageCount;
        final TextView lastActivity;

        ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            statusDot = itemView.findViewById(R.id.status_dot);
            sessionName = itemView.findViewById(R.id.session_name);
            lastMessage = itemView.findViewById(R.id.last_message);
            messageCount = itemView.findViewById(R.id.message_count);
            lastActivity = itemView.findViewById(R.id.last_activity);
        }

        void bind(SessionInfo session) {
            // A null session key is never current. With currentSession "main", the row keyed
            // "main" gets status_connected and every other row gets text_tertiary.
            boolean isCurrent = session.session != null && session.session.equals(currentSession);

            // Status dot
            GradientDrawable dot = new GradientDrawable();
            // A fresh drawable is built on every bind, so recycled rows never share one color.
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(ContextCompat.getColor(itemView.getContext(),
                    isCurrent ? R.color.status_connected : R.color.text_tertiary));
            statusDot.setBackground(dot);

            // Display name
            String nickname = prefs.getSessionNickname(session.session);
            // An empty nickname falls back to the session key as the shown name.
            sessionName.setText(nickname.isEmpty() ? session.session : nickname);

            // Last message preview is left empty
            lastMessage.setText("");

            // Count + time
            messageCount.setText(session.messageCount + " messages");
            // Both branches set the text, so a recycled row never keeps the previous item's time.
            if (session.lastActivity != null && !session.lastActivity.isEmpty()) {
                lastActivity.setText(session.lastActivity);
            } else {
                lastActivity.setText("");
            }

            // Click
            itemView.setOnClickListener(v -> {
                // Listeners are replaced on every bind and capture this bind's session, so a
                // recycled row reports the item it now shows. A null listener makes taps do
                // nothing.
                if (listener != null) listener.onConversationClick(session);
            });

            // Long press to delete
            itemView.setOnLongClickListener(v -> {
                if (listener != null) listener.onConversationDelete(session);
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            });
        }
    }
}
