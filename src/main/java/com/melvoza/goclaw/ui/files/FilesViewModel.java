/*
 * Keeps the full file list from the last load and derives a filtered, sorted copy of it for the
 * UI. Each setter stores one criterion and recomputes that copy at once through applyFilter.
 * applyFilter applies the kind, voice, type and search filters in turn to a copy of allFiles, then
 * sorts by creation time. init must supply a client before loadFiles does anything; loading turns
 * true when a fetch starts and false when it ends, whether it succeeds or fails.
 */
package com.melvoza.goclaw.ui.files;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvoza.goclaw.model.FileItem;
import com.melvoza.goclaw.net.ClawdioClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FilesViewModel extends ViewModel {

    private static final String TAG = "FilesViewModel";

    private final MutableLiveData<List<FileItem>> files = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    /**
     * Null until init is called; loadFiles returns early while it is null.
     */
    private ClawdioClient client;
    /**
     * Unfiltered source for every recomputation; replaced on each successful load and shortened by
     * removeFile.
     */
    private List<FileItem> allFiles = new ArrayList<>();
    /**
     * Null or empty means no kind filter.
     */
    private String kindFilter = null;
    /**
     * Never null, because setSearchQuery turns null into empty, and empty turns the search filter
     * off.
     */
    private String searchQuery = "";
    private String typeFilter = null; // null = all, "image", "document", "audio", "video", "apk"
    private String sortMode = "recent"; // "oldest", anything else sorts newest first
    private boolean showVoice = false; // hide voice artifacts by default

    public LiveData<List<FileItem>> getFiles() {
        return files;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void init(ClawdioClient client) {
        this.client = client;
    }

    public void loadFiles(String session) {
        if (client == null) return;
        // setValue must run on the main thread, so loadFiles must be called from it. The callbacks
        // use postValue instead.
        loading.setValue(true);
        client.listFiles(session, new ClawdioClient.Callback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> result) {
                // A null result counts as an empty list, so the UI clears instead of keeping the
                // old files.
                allFiles = result != null ? result : new ArrayList<>();
                applyFilter();
                loading.postValue(false);
            }

            @Override
            public void onError(String error) {
                // On failure, allFiles and the published list stay as they were.
                Log.e(TAG, "loadFiles error: " + error);
                loading.postValue(false);
            }
        });
    }

    public void setKindFilter(String kind) {
        this.kindFilter = kind;
        applyFilter();
    }

    public void setSearchQuery(String query) {
        this.searchQuery = query != null ? query : "";
        applyFilter();
    }

    public void setTypeFilter(String type) {
        this.typeFilter = type;
        applyFilter();
    }

    public void setSortMode(String mode) {
        this.sortMode = mode;
        applyFilter();
    }

    public void removeFile(String fileId) {
        Iterator<FileItem> it = allFiles.iterator();
        while (it.hasNext()) {
            // Only the first item with this id is removed. fileId must not be null, because equals
            // is called on it.
            if (fileId.equals(it.next().id)) {
                it.remove();
                break;
            }
        }
        applyFilter();
    }

    public void setShowVoice(boolean show) {
        this.showVoice = show;
        applyFilter();
    }

    public boolean isShowVoice() {
        return showVoice;
    }

    private void applyFilter() {
        // Filters work on a copy, so allFiles keeps every item for later recomputations.
        List<FileItem> result = new ArrayList<>(allFiles);

        if (kindFilter != null && !kindFilter.isEmpty()) {
            for (Iterator<FileItem> it = result.iterator(); it.hasNext();) {
                FileItem item = it.next();
                // The match ignores case, and an item with a null kind never matches.
                if (!kindFilter.equalsIgnoreCase(item.kind)) it.remove();
            }
        }

        // Filter out voice artifacts unless showVoice is true
        if (!showVoice) {
            for (Iterator<FileItem> it = result.iterator(); it.hasNext();) {
                if (it.next().isVoiceArtifact()) it.remove();
            }
        }

        if (typeFilter != null) {
            for (Iterator<FileItem> it = result.iterator(); it.hasNext();) {
                FileItem item = it.next();
                boolean keep;
                // An unrecognized type value keeps every item, the same as having no type filter.
                switch (typeFilter) {
                    case "image": keep = item.isImage(); break;
                    case "document": keep = item.isPdf() || item.isOfficeDoc(); break;
                    case "audio": keep = item.isAudio(); break;
                    case "video": keep = item.isVideo(); break;
                    case "apk": keep = item.isApk(); break;
                    default: keep = true;
                }
                if (!keep) it.remove();
            }
        }

        if (!searchQuery.isEmpty()) {
            // Both sides are lowercased with the default locale, so the query "photo" matches a
            // name containing "PHOTO".
            String q = searchQuery.toLowerCase();
            for (Iterator<FileItem> it = result.iterator(); it.hasNext();) {
                FileItem item = it.next();
                if (!item.getDisplayName().toLowerCase().contains(q)) it.remove();
            }
        }

        // Sort
        if ("oldest".equals(sortMode)) {
            // Ascending creation time. Any other mode, including null, sorts newest first;
            // Collections.sort is stable, so ties keep the server's order.
            Collections.sort(result, (a, b) -> Long.compare(a.getCreatedAtMillis(), b.getCreatedAtMillis()));
        } else {
            Collections.sort(result, (a, b) -> Long.compare(b.getCreatedAtMillis(), a.getCreatedAtMillis()));
        }

        // postValue works from any thread. If several calls arrive before the main thread runs,
        // only the last list is delivered.
        files.postValue(result);
    }
}
