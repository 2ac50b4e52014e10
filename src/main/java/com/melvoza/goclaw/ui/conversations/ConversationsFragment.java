/*
 * Shows the list of chat sessions and lets the user switch to one, delete one by long press or
 * left swipe, or start a new one from the floating button. Session data flows from
 * ConversationsViewModel's LiveData into ConversationAdapter. The network client is borrowed from
 * the activity-scoped ChatViewModel and handed to the view model with init before any load.
 * Switching sessions and storing nicknames go through the host MainActivity and its Prefs, so the
 * fragment must be hosted by MainActivity. A built-in-code loading dialog follows the view model's
 * loading flag and is torn down with the view.
 */
package com.melvoza.goclaw.ui.conversations;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.SessionInfo;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.util.Prefs;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ConversationsFragment extends Fragment {

    /**
     * Scoped to this fragment, so its list survives configuration changes but not the fragment
     * itself.
     */
    private ConversationsViewModel conversationsViewModel;
    /**
     * Activity-scoped and so shared with other fragments of the same activity; used here only as
     * the source of the network client.
     */
    private ChatViewModel chatViewModel;
    private ConversationAdapter adapter;
    /**
     * Null whenever no loading dialog is held; showLoadingDialog and dismissLoadingDialog keep it
     * that way.
     */
    private AlertDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversations, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        conversationsViewModel = new ViewModelProvider(this).get(ConversationsViewModel.class);
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        RecyclerView recyclerConversations = view.findViewById(R.id.recycler_conversations);
        FloatingActionButton fabNew = view.findViewById(R.id.fab_new);

        // Set up adapter
        Prefs prefs = ((com.melvoza.goclaw.MainActivity) requireActivity()).getPrefs();
        // Read once to seed the highlight; row clicks and onResume keep it current afterwards.
        String currentSession = prefs.getCurrentSession();

        // The listener reads the adapter field, which is assigned before any row can be clicked.
        adapter = new ConversationAdapter(currentSession, prefs,
                new ConversationAdapter.OnConversationClickListener() {
                    // The highlight is updated locally right away, without waiting for onResume to
                    // reread Prefs.
                    @Override
                    public void onConversationClick(SessionInfo session) {
                        // Switch to this session
                        ((com.melvoza.goclaw.MainActivity) requireActivity())
                                .switchSession(session.session);
                        // Update current session indicator
                        adapter.setCurrentSession(session.session);
                    }

                    @Override
                    public void onConversationDelete(SessionInfo session) {
                        showDeleteDialog(session);
                    }
                });

        recyclerConversations.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerConversations.setAdapter(adapter);

        // Swipe left to delete
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {
            // Dragging is disabled; only left swipes are handled.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // getBindingAdapterPosition returns NO_POSITION (-1) while a row is mid-update, so
                // the bounds check skips such swipes.
                int pos = viewHolder.getBindingAdapterPosition();
                if (pos >= 0 && pos < adapter.getCurrentList().size()) {
                    SessionInfo session = adapter.getCurrentList().get(pos);
                    // The swiped row is redrawn in place even if the user confirms. It disappears
                    // only when the view model posts the filtered list after the server delete
                    // succeeds.
                    showDeleteDialog(session);
                    // Restore the item (will be deleted via callback if confirmed)
                    adapter.notifyItemChanged(pos);
                }
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerConversations);

        // Observe sessions
        conversationsViewModel.getSessions().observe(getViewLifecycleOwner(), sessions -> {
            // ListAdapter diffs each submitted list against the previous one and animates only the
            // rows that changed.
            adapter.submitList(sessions);
        });

        // Observe loading
        conversationsViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // The loading flag starts false, so the first emission only dismisses. Each true
            // rebuilds the dialog from scratch.
            if (isLoading) showLoadingDialog("Fetching conversations\u2026");
            else dismissLoadingDialog();
        });

        // FAB: new conversation
        fabNew.setOnClickListener(v -> showNewConversationDialog());

        // Init with client
        if (chatViewModel.getClient() != null) {
            // This only hands over the client. The first fetch comes from onResume, which runs
            // after this method.
            conversationsViewModel.init(chatViewModel.getClient());
        }
    }

    /** Reloads sessions if a client exists and refreshes the current session indicator. */
    @Override
    public void onResume() {
        super.onResume();
        // Without a client, nothing is fetched and the list keeps its current value.
        if (chatViewModel.getClient() != null) {
            conversationsViewModel.init(chatViewModel.getClient());
            conversationsViewModel.loadSessions();
        }
        // Update current session indicator
        com.melvoza.goclaw.util.Prefs prefs =
                ((com.melvoza.goclaw.MainActivity) requireActivity()).getPrefs();
        // Prefs is reread because the current session may have been switched elsewhere while this
        // screen was not shown.
        adapter.setCurrentSession(prefs.getCurrentSession());
    }

    /**
     * Deletion happens only on Yes; No or dismissing the dialog leaves the session untouched.
     */
    private void showDeleteDialog(SessionInfo session) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_conversation)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        conversationsViewModel.deleteSession(session.session))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void showLoadingDialog(String message) {
        // Dismissing first means at most one loading dialog is held. The isAdded check guards the
        // requireContext calls below, which throw when the fragment is detached.
        dismissLoadingDialog();
        if (!isAdded()) return;

        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels; at density 2.0, 24dp becomes 48 pixels.
        int pad = (int)(24 * density);

        android.widget.LinearLayout root = new android.widget.LinearLayout(requireContext());
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        // Opaque background for the card; the window behind it is made transparent below, so only
        // this color shows.
        root.setBackgroundColor(0xFF1A1A1F);

        android.widget.ImageView icon = new android.widget.ImageView(requireContext());
        icon.setImageResource(R.mipmap.ic_launcher_round);
        int iconSize = (int)(48 * density);
        icon.setLayoutParams(new android.widget.LinearLayout.LayoutParams(iconSize, iconSize));
        root.addView(icon);

        android.view.View spacer = new android.view.View(requireContext());
        spacer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int)(24 * density)));
        root.addView(spacer);

        ProgressBar spinner = new ProgressBar(requireContext());
        spinner.setIndeterminate(true);
        // SRC_IN keeps the spinner's shape and replaces its color with the tint.
        spinner.getIndeterminateDrawable().setColorFilter(
                0xFFC83232, android.graphics.PorterDuff.Mode.SRC_IN);
        spinner.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                (int)(40 * density), (int)(40 * density)));
        root.addView(spinner);

        TextView msg = new TextView(requireContext());
        msg.setText(message);
        msg.setTextSize(15);
        msg.setTextColor(0xFFB0B0B8);
        msg.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams msgLp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = (int)(20 * density);
        msgLp.bottomMargin = (int)(8 * density);
        msg.setLayoutParams(msgLp);
        root.addView(msg);

        // Touching outside or pressing back closes the dialog but does not stop the load. The
        // later loading=false then finds nothing showing.
        loadingDialog = new AlertDialog.Builder(requireContext(),
                android.R.style.Theme_DeviceDefault_Dialog)
                .setView(root)
                .setCancelable(true)
                .create();
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();

        Window w = loadingDialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is 70% of the screen, so a 1080-pixel-wide screen gives 756 pixels, and the
            // height fits the content.
            w.setLayout((int)(screenWidth * 0.70), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The field is cleared in every case, including a dialog the user already cancelled.
        loadingDialog = null;
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view is destroyed, so the dialog window does not outlive it.
        dismissLoadingDialog();
        super.onDestroyView();
    }

    private void showNewConversationDialog() {
        // Create a simple dialog with an edit text for the session name
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_new_conversation, null);
        // Inflated with a null parent because AlertDialog supplies the container.
        EditText editName = dialogView.findViewById(R.id.edit_session_name);

        new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String name = editName.getText().toString().trim();
                    // An empty name gets a key of "session-" followed by the current time in
                    // milliseconds.
                    if (name.isEmpty()) {
                        name = "session-" + System.currentTimeMillis();
                    }
                    // Sanitize session name
                    String sessionKey = name.toLowerCase().replaceAll("[^a-z0-9-]", "-");
                    // Switch to the new session
                    com.melvoza.goclaw.util.Prefs prefs =
                            ((com.melvoza.goclaw.MainActivity) requireActivity()).getPrefs();
                    // The key lowercases the name and turns any character outside a-z, 0-9 and '-'
                    // into '-', so "My Chat!" becomes "my-chat-". The trimmed name is saved as the
                    // nickname, so the list shows "My Chat!" for that key.
                    prefs.setSessionNickname(sessionKey, name);
                    ((com.melvoza.goclaw.MainActivity) requireActivity())
                            .switchSession(sessionKey);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
