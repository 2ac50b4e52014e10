/*
 * Holds the session list and a loading flag as LiveData and fills them through the ClawdioClient
 * passed to init; calls made before init do nothing. Loading sets the flag, then replaces the list
 * on success or just clears the flag on error. Deleting asks the server first and, on success,
 * drops the session from the local copy. On failure it reloads the whole list.
 */
package com.melvoza.goclaw.ui.conversations;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvoza.goclaw.model.SessionInfo;
import com.melvoza.goclaw.net.ClawdioClient;

import java.util.ArrayList;
import java.util.List;

public class ConversationsViewModel extends ViewModel {

    private static final String TAG = "ConversationsVM";

    private ClawdioClient client;

    /**
     * Starts as an empty list, and every later post is non-null, so observers never receive null
     * from here.
     */
    private final MutableLiveData<List<SessionInfo>> sessions = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    public LiveData<List<SessionInfo>> getSessions() { return sessions; }
    public LiveData<Boolean> getLoading() { return loading; }

    public void init(ClawdioClient client) {
        this.client = client;
    }

    public void loadSessions() {
        if (client == null) return;
        // setValue must run on the main thread; the callbacks use postValue, which works from any
        // thread.
        loading.setValue(true);
        client.listSessions(new ClawdioClient.Callback<List<SessionInfo>>() {
            @Override
            public void onSuccess(List<SessionInfo> result) {
                // A null result is treated as no sessions.
                sessions.postValue(result != null ? result : new ArrayList<>());
                loading.postValue(false);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "loadSessions error: " + error);
                // On error the previous list stays as it was.
                loading.postValue(false);
            }
        });
    }

    public void deleteSession(String sessionKey) {
        if (client == null) return;
        client.deleteSession(sessionKey, new ClawdioClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Remove from local list
                List<SessionInfo> current = sessions.getValue();
                if (current != null) {
                    // A new list instance is posted because ListAdapter ignores a resubmitted
                    // identical list. Deleting "b" from [a, b, c] posts [a, c].
                    List<SessionInfo> updated = new ArrayList<>();
                    for (SessionInfo s : current) {
                        if (!sessionKey.equals(s.session)) {
                            updated.add(s);
                        }
                    }
                    sessions.postValue(updated);
                }
            }

            @Override
            public void onError(String error) {
                // Reloading replaces the local list with the server's state after a failed delete.
                Log.e(TAG, "deleteSession error: " + error);
                // Refresh from server to get accurate state
                loadSessions();
            }
        });
    }
}
