/*
 * Connects the filter controls to FilesViewModel, whose files and loading LiveData drive the
 * adapter, the empty text and the loading spinner. The server client comes from the
 * activity-scoped ChatViewModel; open and delete do nothing while it is null. Loading the list and
 * sending pending uploads both run from the connected observer, so they run again each time that
 * value changes while the view exists. Downloads and uploads share one progress bar and label,
 * which start indeterminate and switch to a percentage once progress reports a known total.
 */
package com.melvoza.goclaw.ui.files;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.FileItem;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.melvoza.goclaw.util.Prefs;

import java.io.File;
import java.util.List;

/**
 * Files tab: the session's server files with search, type, kind, sort and voice filters, shown as
 * a list or a grid. A tap downloads a file into the cache and opens it, a long press deletes it,
 * and files shared into the app for upload are sent when the tab opens.
 */
public class FilesFragment extends Fragment {

    /**
     * A spinner position indexes both this array and TYPE_VALUES, so the two must keep the same
     * length and order.
     */
    private static final String[] TYPE_LABELS = {"All types", "Images", "Documents", "Audio", "Video", "Apps"};
    // Same order as TYPE_LABELS; null means no type filter.
    private static final String[] TYPE_VALUES = {null, "image", "document", "audio", "video", "apk"};
    // Index 0 means no kind filter; the others are the kind names themselves.
    private static final String[] KIND_LABELS = {"All kinds", "upload", "tts", "processed"};

    private FilesViewModel filesViewModel;
    private ChatViewModel chatViewModel;
    private Prefs prefs;
    private FileAdapter adapter;
    private RecyclerView recycler;
    private Button btnViewMode;
    private ProgressBar progressTransfer;
    private TextView textTransfer;
    /**
     * The state of the sort button; false means newest first, which matches the button's first
     * press switching to oldest.
     */
    private boolean oldestFirst = false;
    /**
     * Counts the uploads still awaiting a success or error callback; onUploadEnded reloads the
     * list when the count reaches 0.
     */
    private int uploadsLeft = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The filters live with this fragment; the client is the one the chat screen holds.
        filesViewModel = new ViewModelProvider(this).get(FilesViewModel.class);
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        // The cast expects MainActivity as the host; any other host throws ClassCastException
        // here.
        prefs = ((MainActivity) requireActivity()).getPrefs();

        recycler = view.findViewById(R.id.recycler_files);
        TextView emptyText = view.findViewById(R.id.empty_text);
        ProgressBar progressLoading = view.findViewById(R.id.progress_loading);
        EditText searchInput = view.findViewById(R.id.search_input);
        Spinner spinnerType = view.findViewById(R.id.spinner_type);
        Spinner spinnerKind = view.findViewById(R.id.spinner_kind);
        Button btnSort = view.findViewById(R.id.btn_sort);
        CompoundButton switchShowVoice = view.findViewById(R.id.switch_show_voice);
        btnViewMode = view.findViewById(R.id.btn_view_mode);
        progressTransfer = view.findViewById(R.id.progress_transfer);
        textTransfer = view.findViewById(R.id.text_transfer);

        // Taps open the file and long presses ask to delete it; the adapter also receives the
        // saved server URL.
        adapter = new FileAdapter(prefs.getServerUrl(), this::openFile);
        adapter.setLongClickListener(this::confirmDelete);
        recycler.setAdapter(adapter);
        // Applies the saved list or grid choice before any data arrives.
        setViewMode(prefs.getFileViewMode());
        btnViewMode.setOnClickListener(v -> setViewMode(
                adapter.getViewMode() == FileAdapter.VIEW_GRID ? FileAdapter.VIEW_LIST : FileAdapter.VIEW_GRID));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends the whole current query, not just the change.
                filesViewModel.setSearchQuery(s.toString());
            }
        });

        // Position 0 maps to null, which means no type filter; for example, position 3 sends
        // "audio".
        setupSpinner(spinnerType, TYPE_LABELS, position -> filesViewModel.setTypeFilter(TYPE_VALUES[position]));
        // The kind labels double as the values, so position 2 sends "tts" and position 0 sends
        // null.
        setupSpinner(spinnerKind, KIND_LABELS,
                position -> filesViewModel.setKindFilter(position == 0 ? null : KIND_LABELS[position]));

        // Each press flips between "recent" and "oldest" and relabels the button to match.
        btnSort.setOnClickListener(v -> {
            oldestFirst = !oldestFirst;
            filesViewModel.setSortMode(oldestFirst ? "oldest" : "recent");
            btnSort.setText(oldestFirst ? "Oldest first" : "Newest first");
        });

        // Set from the view model before the listener is attached, so restoring the switch does
        // not send a change back.
        switchShowVoice.setChecked(filesViewModel.isShowVoice());
        switchShowVoice.setOnCheckedChangeListener((b, checked) -> filesViewModel.setShowVoice(checked));

        filesViewModel.getFiles().observe(getViewLifecycleOwner(), list -> {
            adapter.submitList(list);
            // A null list counts as empty and shows the empty text.
            emptyText.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        });
        filesViewModel.getLoading().observe(getViewLifecycleOwner(), loading ->
                progressLoading.setVisibility(loading != null && loading ? View.VISIBLE : View.GONE));

        // The client may still wait for its relay to resolve, so the list (and any pending upload)
        // is loaded now if a client exists, and again when the connection comes up.
        chatViewModel.getConnected().observe(getViewLifecycleOwner(), connected -> {
            // Without a client nothing loads; a later change to connected runs this observer
            // again.
            if (chatViewModel.getClient() == null) return;
            // init receives the client before loadFiles asks for the current session's files.
            filesViewModel.init(chatViewModel.getClient());
            filesViewModel.loadFiles(chatViewModel.getCurrentSession());
            // Runs after the list load is requested; whether any paths are waiting is decided
            // inside.
            uploadPendingFiles();
        });
    }

    private interface OnPositionSelected {
        void onSelected(int position);
    }

    /**
     * Fills the spinner with the labels and forwards only the selected position; each caller maps
     * that position to a filter value.
     */
    private void setupSpinner(Spinner spinner, String[] labels, OnPositionSelected listener) {
        ArrayAdapter<String> items = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, labels);
        items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(items);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                listener.onSelected(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /** Switches the layout manager and the row layout together, and remembers the choice. */
    private void setViewMode(int mode) {
        // The grid uses 3 columns; the adapter is told the same mode so its rows match the layout
        // manager.
        recycler.setLayoutManager(mode == FileAdapter.VIEW_GRID
                ? new GridLayoutManager(requireContext(), 3)
                : new LinearLayoutManager(requireContext()));
        adapter.setViewMode(mode);
        // Saved, so the next view opens in the same mode.
        prefs.setFileViewMode(mode);
        // The button names the mode that a press switches to.
        btnViewMode.setText(mode == FileAdapter.VIEW_GRID ? "List" : "Grid");
    }

    // ---- Open ----

    private void openFile(FileItem item) {
        ClawdioClient client = chatViewModel.getClient();
        // Without a client the tap does nothing and shows no message.
        if (client == null) return;
        // Keep only the last path component so the download stays inside the cache dir.
        File dest = new File(requireContext().getCacheDir(), new File(item.getDisplayName()).getName());
        // The bar starts indeterminate until onTransferProgress reports a known total; the
        // callbacks below hide it again on success and on error.
        showTransfer("Downloading " + item.getDisplayName());
        client.downloadFileWithProgress(client.fileUrl(item.url), dest, this::onTransferProgress,
                new ClawdioClient.Callback<File>() {
                    @Override
                    public void onSuccess(File file) {
                        // A result that arrives after the view is destroyed is dropped, so no
                        // views or context are used after that point.
                        if (getView() == null) return;
                        hideTransfer();
                        // Other apps get the cached file as a content URI from the app's
                        // FileProvider, whose authority is the package name plus ".fileprovider";
                        // a plain file URI handed to another app fails on recent Android versions.
                        Uri uri = FileProvider.getUriForFile(requireContext(),
                                requireContext().getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, item.mimeType != null ? item.mimeType : "*/*")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // Throws ActivityNotFoundException when no installed app handles the
                            // type, and that case becomes a toast.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(requireContext(), "No app can open " + file.getName(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getView() == null) return;
                        hideTransfer();
                        Toast.makeText(requireContext(), "Download failed: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ---- Delete ----

    private void confirmDelete(FileItem item) {
        // The delete request goes out only after the positive button; the negative button just
        // closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete file")
                .setMessage("Delete " + item.getDisplayName() + " from the server?")
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteFile(item))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void deleteFile(FileItem item) {
        ClawdioClient client = chatViewModel.getClient();
        if (client == null) return;
        client.deleteFile(item.id, new ClawdioClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // On success the item is removed locally by id, and the list is not reloaded from
                // the server.
                filesViewModel.removeFile(item.id);
            }

            @Override
            public void onError(String error) {
                if (getView() == null) return;
                Toast.makeText(requireContext(), "Delete failed: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- Upload of shared files ----

    /** Uploads the paths MainActivity received for upload, then reloads the list once all end. */
    private void uploadPendingFiles() {
        // The paths are taken from ChatViewModel before the empty check below.
        List<String> paths = chatViewModel.consumePendingUploadPaths();
        ClawdioClient client = chatViewModel.getClient();
        // Null or empty means nothing was shared for upload.
        if (paths == null || paths.isEmpty()) return;
        String session = chatViewModel.getCurrentSession();
        // Set to the full total before any upload starts, so the callbacks count down from it;
        // with 3 paths they bring it to 2, 1 and 0, and only the last one reloads.
        uploadsLeft = paths.size();
        for (String path : paths) {
            File file = new File(path);
            String name = file.getName();
            // The extension is the text after the last dot, lower-cased, so "Photo.JPG" looks up
            // "jpg"; for a name with no dot, lastIndexOf gives -1, so the whole name is looked up.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            // A type the map does not know is sent as generic binary.
            if (mimeType == null) mimeType = "application/octet-stream";
            // Each upload relabels the shared bar, so the label shows the name of the last upload
            // started.
            showTransfer("Uploading " + name);
            // Every upload starts at once, without waiting for the previous one to end, and all
            // report progress to the same bar.
            client.uploadFile(session, file, mimeType, this::onTransferProgress,
                    new ClawdioClient.Callback<ClawdioClient.UploadResponse>() {
                        @Override
                        public void onSuccess(ClawdioClient.UploadResponse result) {
                            onUploadEnded();
                        }

                        @Override
                        public void onError(String error) {
                            // The toast is skipped when there is no view, but the count still goes
                            // down.
                            if (getView() != null) {
                                Toast.makeText(requireContext(), "Upload of " + name + " failed: " + error,
                                        Toast.LENGTH_SHORT).show();
                            }
                            onUploadEnded();
                        }
                    });
        }
    }

    private void onUploadEnded() {
        // The pre-decrement means only the call that brings the count to 0 hides the bar and
        // reloads, and only while the view exists.
        if (--uploadsLeft > 0 || getView() == null) return;
        hideTransfer();
        filesViewModel.loadFiles(chatViewModel.getCurrentSession());
    }

    // ---- Transfer progress ----

    private void showTransfer(String label) {
        textTransfer.setText(label);
        textTransfer.setVisibility(View.VISIBLE);
        progressTransfer.setIndeterminate(true);
        progressTransfer.setVisibility(View.VISIBLE);
    }

    /** A total of -1 (unknown length) keeps the bar indeterminate. */
    private void onTransferProgress(long done, long total) {
        // Updates after the view is gone are ignored; a total of 0 also returns here, which avoids
        // dividing by zero.
        if (getView() == null || total <= 0) return;
        progressTransfer.setIndeterminate(false);
        // The multiplication comes first and uses long arithmetic, so the percentage keeps its
        // precision without overflow: 512 of 2048 bytes gives 25.
        progressTransfer.setProgress((int) (done * 100 / total));
    }

    private void hideTransfer() {
        textTransfer.setVisibility(View.GONE);
        progressTransfer.setVisibility(View.GONE);
    }
}
