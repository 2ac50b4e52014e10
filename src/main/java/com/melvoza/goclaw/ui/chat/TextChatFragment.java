/*
 * A chat screen that shows the activity-scoped ChatViewModel's message list and lets the user send
 * text, or one attached file with an optional caption. onViewCreated wires the adapter to the view
 * model's messages, auto-play id and sound event, and passes adapter playback events to
 * MainActivity. A file from the picker or from a pending share is resolved off the main thread
 * into a local File and MIME type. Those are then posted back to the main thread into attachedFile
 * and attachedMimeType, which onSendClicked reads and clearAttachment resets.
 */
package com.melvoza.goclaw.ui.chat;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class TextChatFragment extends Fragment {

    /**
     * Taken from the activity's ViewModelProvider, so it outlives this view and is the same
     * instance any other fragment of this activity gets.
     */
    private ChatViewModel viewModel;
    private MessageAdapter adapter;
    private RecyclerView recyclerMessages;
    private EditText editMessage;
    private ImageButton btnSend;
    private ImageButton btnAttach;

    // Attachment bar
    private LinearLayout attachmentBar;
    private TextView textAttachmentName;
    private ImageButton btnRemoveAttachment;

    /**
     * Written only on the main thread, by the post in handleSelectedFile; when non-null, the next
     * send goes out as a file rather than plain text.
     */
    private File attachedFile;
    /**
     * Set together with attachedFile, and falls back to application/octet-stream when no type can
     * be found.
     */
    private String attachedMimeType;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is created. A null uri means the picker was dismissed, and the current
     * attachment is kept.
     */
    private final ActivityResultLauncher<String> filePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    handleSelectedFile(uri);
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        recyclerMessages = view.findViewById(R.id.recycler_messages);
        editMessage = view.findViewById(R.id.edit_message);
        btnSend = view.findViewById(R.id.btn_send);
        btnAttach = view.findViewById(R.id.btn_attach);
        attachmentBar = view.findViewById(R.id.attachment_bar);
        textAttachmentName = view.findViewById(R.id.text_attachment_name);
        btnRemoveAttachment = view.findViewById(R.id.btn_remove_attachment);

        Prefs prefs = ((MainActivity) requireActivity()).getPrefs();
        String baseUrl = prefs.getServerUrl();
        // The server URL and timestamp flag are read once per view, so a change to either applies
        // when the view is next created.
        adapter = new MessageAdapter(baseUrl, prefs.isShowTimestamps());
        // Adapter playback events are forwarded unchanged to the hosting MainActivity.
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
        // Stacking from the end keeps a short list anchored at the bottom of the screen, as a chat
        // expects.
        layoutManager.setStackFromEnd(true);
        recyclerMessages.setLayoutManager(layoutManager);
        recyclerMessages.setAdapter(adapter);

        // Observers are bound to the view lifecycle, so they detach when the view is destroyed and
        // never touch stale views.
        viewModel.getMessages().observe(getViewLifecycleOwner(), messages -> {
            adapter.submitList(messages);
            if (messages != null && !messages.isEmpty()) {
                // The scroll is deferred with post so it runs after the new list is handed to the
                // adapter; with 5 messages it targets index 4.
                recyclerMessages.post(() ->
                        recyclerMessages.smoothScrollToPosition(messages.size() - 1));
            }
        });

        viewModel.getAutoPlayingId().observe(getViewLifecycleOwner(),
                id -> adapter.setAutoPlayingId(id));

        // The event is cleared right after playing, so the value LiveData re-delivers to a new
        // observer (for example after rotation) does not ring again.
        viewModel.getPlaySoundEvent().observe(getViewLifecycleOwner(), event -> {
            if (event != null) {
                playNotificationSound();
                viewModel.clearSoundEvent();
            }
        });

        btnSend.setOnClickListener(v -> onSendClicked());
        btnAttach.setOnClickListener(v -> filePicker.launch("*/*"));
        btnRemoveAttachment.setOnClickListener(v -> clearAttachment());
    }

    /**
     * Called only here, not in onViewCreated: a share on a cold start selects the chat tab twice,
     * and the first chat fragment gets a view but is removed before it resumes. Each value is
     * consumed, so it is applied only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        consumePendingShare();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.stopManualPlay();
    }

    private void consumePendingShare() {
        if (viewModel == null) return;
        if (!viewModel.hasPendingShare()) return;

        // A single shared uri wins over a list. The list is still consumed so it is not left
        // pending, and only its first entry is used, and only when no single uri came.
        android.net.Uri fileUri = viewModel.consumePendingShareFileUri();
        if (fileUri != null) {
            handleSelectedFile(fileUri);
        }
        // Multiple files: just take the first one
        java.util.ArrayList<android.net.Uri> multiUris = viewModel.consumePendingShareFileUris();
        if (fileUri == null && multiUris != null && !multiUris.isEmpty()) {
            handleSelectedFile(multiUris.get(0));
        }

        // Shared text is placed in the input with the cursor at its end, not sent; one share can
        // supply both a file and text.
        String text = viewModel.consumePendingShareText();
        if (text != null && !text.isEmpty()) {
            editMessage.setText(text);
            editMessage.setSelection(text.length());
        }
    }

    private void onSendClicked() {
        // Trimmed text is the caption when a file is attached and becomes null if blank. Without a
        // file, blank text sends nothing and leaves the input as it is.
        String text = editMessage.getText() != null
                ? editMessage.getText().toString().trim() : "";

        if (attachedFile != null) {
            viewModel.sendFile(attachedFile, attachedMimeType, text.isEmpty() ? null : text);
            clearAttachment();
            editMessage.setText("");
            hideKeyboardIfEnabled();
        } else if (!text.isEmpty()) {
            viewModel.sendText(text);
            editMessage.setText("");
            hideKeyboardIfEnabled();
        }
    }

    private void hideKeyboardIfEnabled() {
        // The auto-hide setting is read on each send, so toggling it takes effect at once.
        Prefs prefs = ((MainActivity) requireActivity()).getPrefs();
        if (prefs.isAutoHideKeyboard()) {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            requireContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null && editMessage != null) {
                imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
                editMessage.clearFocus();
            }
        }
    }

    private void handleSelectedFile(android.net.Uri uri) {
        // A content uri is copied whole, so the work runs off the main thread and only the result
        // is shown on it.
        new Thread(() -> {
            try {
                File file;
                String fileName;
                String mimeType;

                // If it's already a file:// URI (e.g. from share intent copy), use directly
                if ("file".equals(uri.getScheme())) {
                    // No copy is made here; the attachment points at the existing file.
                    file = new File(uri.getPath());
                    fileName = file.getName();
                    // Determine MIME from extension
                    String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(
                            android.net.Uri.fromFile(file).toString());
                    // The extension is lower-cased before lookup, so photo.JPG is looked up as
                    // jpg.
                    mimeType = ext != null
                            ? android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase())
                            : null;
                    if (mimeType == null) mimeType = "application/octet-stream";
                } else {
                    // Content URI: copy to cache
                    ContentResolver resolver = requireContext().getContentResolver();
                    mimeType = resolver.getType(uri);
                    if (mimeType == null) mimeType = "application/octet-stream";

                    // The display name also names the cached copy, so two picks with the same name
                    // overwrite the same cache file.
                    fileName = getFileName(uri);

                    // Keep only the last path component so the copy stays inside the cache dir
                    file = new File(requireContext().getCacheDir(), new File(fileName).getName());
                    // Try-with-resources closes both streams on every path, including the early
                    // return. The copy runs in 8 KB chunks until read returns no more bytes.
                    try (InputStream inputStream = resolver.openInputStream(uri);
                         FileOutputStream outputStream = new FileOutputStream(file)) {
                        if (inputStream != null) {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, len);
                            }
                        } else {
                            // Nothing could be read: leave the attachment unchanged
                            return;
                        }
                    }
                }

                // A final copy is needed because mimeType is reassigned above and the lambda can
                // capture only effectively final locals.
                String type = mimeType;
                // Posting through a view moves the field writes and UI update onto the main
                // thread, where onSendClicked reads them.
                attachmentBar.post(() -> {
                    attachedFile = file;
                    attachedMimeType = type;
                    attachmentBar.setVisibility(View.VISIBLE);
                    textAttachmentName.setText(fileName);
                });

            } catch (Exception e) {
                // Any failure (unreadable uri, I/O error, or requireContext on a detached
                // fragment) is only logged, and the attachment stays as it was.
                android.util.Log.e("TextChat", "File pick error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Returns the provider's DISPLAY_NAME when it is non-empty, and otherwise the uri's last path
     * segment. For example, a provider with no name column gives "1234" for …/document/1234, and
     * "file" is returned only when neither source yields a name.
     */
    private String getFileName(Uri uri) {
        String name = "file";
        try (android.database.Cursor cursor = requireContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = cursor.getString(idx);
                    if (n != null && !n.isEmpty()) name = n;
                }
            }
        }
        if ("file".equals(name)) {
            String lastSeg = uri.getLastPathSegment();
            if (lastSeg != null && !lastSeg.isEmpty()) name = lastSeg;
        }
        return name;
    }

    /**
     * Only the in-memory selection and the bar are reset.
     */
    private void clearAttachment() {
        attachedFile = null;
        attachedMimeType = null;
        attachmentBar.setVisibility(View.GONE);
        textAttachmentName.setText("");
    }

    private void playNotificationSound() {
        // Any failure to play the default notification sound is ignored, and a null ringtone is
        // skipped.
        try {
            Uri soundUri = android.media.RingtoneManager
                    .getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone ringtone = android.media.RingtoneManager
                    .getRingtone(requireContext(), soundUri);
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
        }
    }
}
