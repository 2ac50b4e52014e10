/*
 * Holds the chat screen's state and drives its server traffic through a ClawdioClient for REST
 * calls and an EventsWebSocket for live events. connectWith rebuilds both together for one base
 * URL, token and session. It is reached from init directly, or from rediscover after a relay URL
 * is resolved. Until the first connection, client is null and the send and load methods return
 * early. Outgoing messages are appended locally at once, history loads replace the whole list, and
 * socket events update or add entries matched by run id. Every list change copies the list and
 * publishes a new instance through LiveData.
 */
package com.melvoza.goclaw.ui.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvoza.goclaw.model.ChatMessage;
import com.melvoza.goclaw.model.MsgResponse;
import com.melvoza.goclaw.model.WsEvent;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.net.EventsWebSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ViewModel for the chat screen.
 */
public class ChatViewModel extends ViewModel {

    private static final String TAG = "ChatViewModel";

    /**
     * Ordered list shown on screen; it is never mutated in place, and each update publishes a
     * fresh ArrayList.
     */
    private final MutableLiveData<List<ChatMessage>> messages = new MutableLiveData<>(new ArrayList<>());
    /**
     * True after the socket's onConnected; set false by onDisconnected and when relay re-discovery
     * fails.
     */
    private final MutableLiveData<Boolean> connected = new MutableLiveData<>(false);
    /**
     * Last gateway string from a status event.
     */
    private final MutableLiveData<String> gatewayStatus = new MutableLiveData<>("");
    /**
     * Set true synchronously when a send starts and posted false from either callback, so with
     * overlapping sends the first completion clears it.
     */
    private final MutableLiveData<Boolean> sending = new MutableLiveData<>(false);
    /**
     * One-shot event: holds "cron_finished" after a finished cron event until the UI calls
     * clearSoundEvent.
     */
    private final MutableLiveData<String> playSoundEvent = new MutableLiveData<>();
    /**
     * One-shot event carrying the audio URL to auto-play, paired with pendingAutoPlayRunId and
     * reset by clearAutoPlayEvent.
     */
    private final MutableLiveData<String> autoPlayAudioEvent = new MutableLiveData<>();
    /**
     * Written only through setAutoPlayingId; nothing in this class reads it.
     */
    private final MutableLiveData<String> autoPlayingId = new MutableLiveData<>();
    /**
     * Posted true from onAuthFailed; reset to false on each new connection or by clearAuthFailed.
     */
    private final MutableLiveData<Boolean> authFailed = new MutableLiveData<>(false);
    /**
     * Run id of the last auto-played audio event; the next such event overwrites it and nothing
     * here clears it.
     */
    private String pendingAutoPlayRunId;

    /**
     * Null until the first connectWith, which is why every send and load checks it first.
     */
    private ClawdioClient client;
    /**
     * Replaced as a whole on each connectWith, after the previous socket is disconnected.
     */
    private EventsWebSocket ws;
    /**
     * Session used for every send, load and socket subscription; it is "main" before init.
     */
    private String currentSession = "main";
    /**
     * Set at the end of connectWith and read only by init's duplicate check.
     */
    private boolean initialized = false;

    // Connection dedup / retry
    private boolean reconnecting = false;
    /**
     * Relay address kept from init; when null or empty, disconnects never trigger re-discovery.
     */
    private String relayUrl;
    /**
     * Token kept from init for re-discovery; updateCredentials does not change it.
     */
    private String token;
    // When true, skip automatic rediscover (used after auth failure to avoid retry loops)
    private boolean authBlocked = false;

    public ChatViewModel() {
    }

    public LiveData<List<ChatMessage>> getMessages() {
        return messages;
    }

    public LiveData<Boolean> getConnected() {
        return connected;
    }

    public LiveData<String> getGatewayStatus() {
        return gatewayStatus;
    }

    public LiveData<Boolean> getSending() {
        return sending;
    }

    public LiveData<String> getPlaySoundEvent() {
        return playSoundEvent;
    }

    public void clearSoundEvent() {
        playSoundEvent.setValue(null);
    }

    public LiveData<String> getAutoPlayAudioEvent() {
        return autoPlayAudioEvent;
    }

    public void clearAutoPlayEvent() {
        autoPlayAudioEvent.setValue(null);
    }

    public LiveData<String> getAutoPlayingId() {
        return autoPlayingId;
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    public void setAutoPlayingId(String id) {
        autoPlayingId.setValue(id);
    }

    public String getPendingAutoPlayRunId() {
        return pendingAutoPlayRunId;
    }

    public LiveData<Boolean> getAuthFailed() {
        return authFailed;
    }

    public void clearAuthFailed() {
        authFailed.setValue(false);
    }

    /**
     * Returns null before init; each later connectWith swaps in a new instance.
     */
    public ClawdioClient getClient() {
        return client;
    }

    public String getCurrentSession() {
        return currentSession;
    }

    // Pending share data (text, file, multiple files)
    private String pendingShareText;
    private android.net.Uri pendingShareFileUri;
    private java.util.ArrayList<android.net.Uri> pendingShareFileUris;

    /**
     * Any argument may be null; each part is later taken once through its consume method.
     */
    public void setPendingShare(String text, android.net.Uri fileUri, java.util.ArrayList<android.net.Uri> fileUris) {
        pendingShareText = text;
        pendingShareFileUri = fileUri;
        pendingShareFileUris = fileUris;
    }

    /**
     * An empty URI list counts as no share.
     */
    public boolean hasPendingShare() {
        return pendingShareText != null || pendingShareFileUri != null
                || (pendingShareFileUris != null && !pendingShareFileUris.isEmpty());
    }

    /**
     * Hands the text over and clears it, so a second call returns null; the other consume methods
     * work the same way.
     */
    public String consumePendingShareText() {
        String t = pendingShareText;
        pendingShareText = null;
        return t;
    }

    public android.net.Uri consumePendingShareFileUri() {
        android.net.Uri u = pendingShareFileUri;
        pendingShareFileUri = null;
        return u;
    }

    public java.util.ArrayList<android.net.Uri> consumePendingShareFileUris() {
        java.util.ArrayList<android.net.Uri> uris = pendingShareFileUris;
        pendingShareFileUris = null;
        return uris;
    }

    /**
     * Initialize with credentials and start connections.
     */
    public void init(String baseUrl, String token, String session) {
        // Passes no relay URL, so this connection never re-discovers after a disconnect.
        init(baseUrl, null, token, session);
    }

    /**
     * Initialize with credentials (and optional relay URL for re-discovery on reconnect).
     */
    public void init(String baseUrl, String relayUrl, String token, String session) {
        // Dedup: skip if already initialized with same credentials and session, unless the
        // socket was refused and has stopped for good
        if (initialized && client != null && !authBlocked
                && baseUrl.equals(client.getBaseUrl())
                && token.equals(client.getToken())
                && session.equals(currentSession)) {
            // Reconnecting here would drop the live socket and reload history for nothing. Once
            // initialized, baseUrl, token and session must be non-null, because equals is called
            // on them.
            return;
        }

        // Stored before connecting, so rediscover and the disconnect callback see the new relay
        // and token.
        this.relayUrl = relayUrl;
        this.token = token;
        this.currentSession = session;

        connectWith(baseUrl, token, session);
    }

    /**
     * Try to re-discover the relay gateway.
     */
    public void rediscover() {
        // The reconnecting flag keeps repeated disconnects from starting parallel resolves; a
        // missing relay or token also returns at once.
        if (reconnecting || relayUrl == null || relayUrl.isEmpty() || token == null) return;
        reconnecting = true;
        Log.d(TAG, "Re-discovering relay: " + relayUrl);

        // A throwaway client pointed at the relay only resolves the real base URL and is not kept.
        ClawdioClient resolver = new ClawdioClient(relayUrl, token);
        resolver.resolveBaseUrl(new ClawdioClient.Callback<String>() {
            @Override
            public void onSuccess(String resolvedUrl) {
                // The flag is cleared before connecting, so a disconnect of the new socket can
                // schedule another pass.
                reconnecting = false;
                Log.d(TAG, "Relay resolved: " + relayUrl + " -> " + resolvedUrl);
                // Reads currentSession when the resolve finishes, so a session switch during the
                // resolve carries over.
                connectWith(resolvedUrl, token, currentSession);
            }

            @Override
            public void onError(String error) {
                reconnecting = false;
                Log.e(TAG, "Relay re-discovery failed: " + error);
                // Nothing here schedules another attempt.
                connected.postValue(false);
            }
        });
    }

    /**
     * Both init and rediscover end here. It replaces the socket and client, subscribes to the
     * session and reloads history.
     */
    private void connectWith(String baseUrl, String token, String session) {
        if (ws != null) {
            // The previous socket is disconnected before its replacement is built; its listener is
            // left in place.
            ws.disconnect();
        }
        currentSession = session;

        // Create client
        client = new ClawdioClient(baseUrl, token);

        // Create WebSocket
        ws = new EventsWebSocket(baseUrl, token);
        ws.setListener(new EventsWebSocket.EventListener() {
            @Override
            public void onEvent(WsEvent ev) {
                handleWsEvent(ev);
            }

            @Override
            public void onConnected() {
                // postValue works from whatever thread the socket calls back on.
                connected.postValue(true);
            }

            @Override
            public void onDisconnected() {
                connected.postValue(false);
                // Only re-discover if auth is not blocked and relay URL is available
                if (!authBlocked && relayUrl != null && !relayUrl.isEmpty()) {
                    Log.d(TAG, "WS disconnected, scheduling re-discovery");
                    // Waits 3000 ms on the main looper before calling rediscover. rediscover's own
                    // guard drops the call if a resolve is still running. authBlocked is checked
                    // now, not when the delay ends.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> rediscover(), 3000);
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "WS error: " + error);
            }

            @Override
            public void onAuthFailed() {
                Log.e(TAG, "WS auth failed (403) — device blocked or token invalid");
                // Stops onDisconnected from scheduling re-discovery and makes the next init
                // reconnect even with identical credentials.
                authBlocked = true;
                authFailed.postValue(true);
            }
        });
        // Reset before connect so the flag describes this socket; an auth failure reported after
        // this point sets it again.
        authBlocked = false;
        authFailed.postValue(false);
        ws.connect(session);

        // Load history after connecting
        loadHistory();

        // Set only after everything is wired, so later identical init calls are skipped.
        initialized = true;
    }

    /**
     * Send a text message.
     */
    public void sendText(String text) {
        // Blank or whitespace-only text is dropped; text is trimmed for both display and send,
        // e.g. "  hi " becomes "hi".
        if (client == null || text == null || text.trim().isEmpty()) return;

        // The same random id names the local echo and is passed to client.sendText.
        String id = UUID.randomUUID().toString();
        ChatMessage msg = ChatMessage.userText(id, text.trim());
        // Appended before the request so it shows at once; it stays after a failed send, since
        // onError only clears the flag.
        addMessage(msg);

        // Uses setValue, so sendText must run on the main thread.
        sending.setValue(true);
        client.sendText(currentSession, text.trim(), id, new ClawdioClient.Callback<MsgResponse>() {
            @Override
            public void onSuccess(MsgResponse result) {
                sending.postValue(false);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "sendText error: " + error);
                sending.postValue(false);
            }
        });
    }

    /**
     * Send a voice message.
     */
    public void sendVoice(File audioFile) {
        if (client == null || audioFile == null) {
            Log.w(TAG, "sendVoice: client=" + (client != null) + " audioFile=" + (audioFile != null));
            return;
        }

        Log.d(TAG, "sendVoice: session=" + currentSession + " file=" + audioFile.getAbsolutePath() + " size=" + audioFile.length());

        String id = UUID.randomUUID().toString();
        // A placeholder with null text; stt.complete fills in the transcript once it can find this
        // message by server run id.
        ChatMessage msg = ChatMessage.userVoice(id, null);
        addMessage(msg);

        sending.setValue(true);
        client.sendVoice(currentSession, audioFile, new ClawdioClient.Callback<MsgResponse>() {
            @Override
            public void onSuccess(MsgResponse result) {
                sending.postValue(false);
                // A null response leaves the placeholder without a server run id, so no
                // stt.complete can match it.
                if (result != null) {
                    // Update message with server run ID for STT matching and audioUrl
                    List<ChatMessage> current = getCurrentMessages();
                    // Searches by local id from the newest message. If a history load replaced the
                    // list meanwhile, the run-based ids do not match and the update is skipped.
                    for (int i = current.size() - 1; i >= 0; i--) {
                        ChatMessage m = current.get(i);
                        if (id.equals(m.getId())) {
                            // Copied and swapped rather than edited, so the object observers
                            // already hold stays unchanged.
                            ChatMessage updated = m.copy();
                            updated.setServerRunId(result.id);
                            if (result.audioUrl != null) {
                                updated.setAudioUrl(result.audioUrl);
                            }
                            current.set(i, updated);
                            messages.postValue(new ArrayList<>(current));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "sendVoice error: " + error);
                sending.postValue(false);
            }
        });
    }

    /**
     * Send a file message.
     */
    public void sendFile(File file, String mimeType, String message) {
        if (client == null || file == null) return;

        String id = UUID.randomUUID().toString();
        // The local file message has a null URL and the on-disk size; the success callback does
        // not update it.
        ChatMessage msg = ChatMessage.userFile(id, message, file.getName(), null, mimeType, file.length());
        addMessage(msg);

        sending.setValue(true);
        client.sendFile(currentSession, file, mimeType, message, new ClawdioClient.Callback<MsgResponse>() {
            @Override
            public void onSuccess(MsgResponse result) {
                sending.postValue(false);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "sendFile error: " + error);
                sending.postValue(false);
            }
        });
    }

    /**
     * Upload a file only (without sending chat).
     */
    public void uploadFile(File file, String mimeType) {
        if (client == null || file == null) return;

        // No chat message is added and sending is not touched; only the log records the outcome.
        client.uploadFile(currentSession, file, mimeType, new ClawdioClient.Callback<ClawdioClient.UploadResponse>() {
            @Override
            public void onSuccess(ClawdioClient.UploadResponse result) {
                Log.d(TAG, "File uploaded: " + result.id);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "uploadFile error: " + error);
            }
        });
    }

    // Pending upload paths
    private java.util.ArrayList<String> pendingUploadPaths;

    /**
     * Held until consumePendingUploadPaths returns them and clears the field.
     */
    public void setPendingUploadPaths(java.util.ArrayList<String> paths) {
        pendingUploadPaths = paths;
    }

    public java.util.ArrayList<String> consumePendingUploadPaths() {
        java.util.ArrayList<String> p = pendingUploadPaths;
        pendingUploadPaths = null;
        return p;
    }

    /**
     * Switch to a different session.
     */
    public void switchSession(String session) {
        // The list is cleared synchronously so old messages vanish before the new history arrives;
        // setValue requires the main thread.
        currentSession = session;
        messages.setValue(new ArrayList<>());
        if (ws != null) {
            // Without a socket, only the REST history follows the new session.
            ws.switchSession(session);
        }
        loadHistory();
    }

    /**
     * Load runs from the API and convert to chat messages.
     * Falls back to gateway history if /runs fails.
     */
    public void loadHistory() {
        if (client == null) return;

        // Asks for 50 runs of the current session. On success the whole list is replaced, so local
        // echoes missing from the server's runs disappear.
        client.getRuns(currentSession, 50, new ClawdioClient.Callback<List<ClawdioClient.RunItem>>() {
            @Override
            public void onSuccess(List<ClawdioClient.RunItem> runs) {
                // A null list keeps what is shown and does not trigger the gateway fallback.
                if (runs == null) return;
                List<ChatMessage> historyMessages = buildMessagesFromRuns(runs);
                messages.postValue(historyMessages);
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "loadHistory/runs error: " + error + ", falling back to gateway history");
                // Only a runs error reaches the gateway path; its messages get random ids, so live
                // events cannot update them.
                loadHistoryFromGateway();
            }
        });
    }

    /**
     * Called only from loadHistory after its null check on client.
     */
    private void loadHistoryFromGateway() {
        client.getHistory(currentSession, 50, new ClawdioClient.Callback<ClawdioClient.HistoryResponse>() {
            @Override
            public void onSuccess(ClawdioClient.HistoryResponse result) {
                if (result == null || result.messages == null) return;
                List<ChatMessage> historyMessages = parseHistoryMessages(result.messages);
                messages.postValue(historyMessages);
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "loadHistory/gateway error: " + error);
            }
        });
    }

    /**
     * Build chat messages from run items (each run = one conversation turn).
     */
    private List<ChatMessage> buildMessagesFromRuns(List<ClawdioClient.RunItem> runs) {
        List<ChatMessage> result = new ArrayList<>();
        for (ClawdioClient.RunItem run : runs) {
            // Falls back to the current time when createdAt is missing or not an instant that
            // Instant.parse accepts, so a bad timestamp never drops a run.
            long ts = System.currentTimeMillis();
            if (run.createdAt != null) {
                try { ts = java.time.Instant.parse(run.createdAt).toEpochMilli(); } catch (Exception ignored) {}
            }

            // User message from inputText and/or upload files
            if (run.inputText != null && !run.inputText.isEmpty()) {
                // The user id is the run id plus "-user", keeping it distinct from the assistant
                // message that takes the bare run id; run "r1" gives "r1-user" and "r1".
                ChatMessage userMsg = ChatMessage.userText(run.id + "-user", run.inputText);
                userMsg.setServerRunId(run.id);
                userMsg.setTimestamp(ts);

                // Check for upload files in this run
                if (run.files != null) {
                    for (ClawdioClient.RunItem.RunFile f : run.files) {
                        // Only the first upload file with a MIME type shapes the message. Audio
                        // turns it into a voice message; anything else makes a file message that
                        // keeps the input text.
                        if ("upload".equals(f.kind) && f.mimeType != null) {
                            if (f.mimeType.startsWith("audio/")) {
                                userMsg.setType(ChatMessage.Type.VOICE);
                                userMsg.setAudioUrl(f.url);
                            } else {
                                userMsg.setType(ChatMessage.Type.FILE);
                                userMsg.setFileName(f.fileName != null ? f.fileName : "file");
                                userMsg.setFileUrl(f.url);
                                userMsg.setFileMimeType(f.mimeType);
                                // A size of zero or less leaves the size unset.
                                if (f.fileSize > 0) userMsg.setFileSize(f.fileSize);
                            }
                            break;
                        }
                    }
                }
                result.add(userMsg);
            }

            // File-only command (no inputText, has upload files)
            if ((run.inputText == null || run.inputText.isEmpty())
                    && run.files != null) {
                // With no input text, the first upload file alone becomes the user message; a run
                // without such a file yields no user message.
                for (ClawdioClient.RunItem.RunFile f : run.files) {
                    if ("upload".equals(f.kind) && f.mimeType != null) {
                        if (f.mimeType.startsWith("audio/")) {
                            ChatMessage voiceMsg = ChatMessage.userVoice(run.id + "-user", "");
                            voiceMsg.setServerRunId(run.id);
                            voiceMsg.setTimestamp(ts);
                            voiceMsg.setAudioUrl(f.url);
                            result.add(voiceMsg);
                        } else {
                            ChatMessage fileMsg = ChatMessage.userFile(
                                    run.id + "-user", "",
                                    f.fileName != null ? f.fileName : "file",
                                    f.url, f.mimeType, f.fileSize);
                            fileMsg.setServerRunId(run.id);
                            fileMsg.setTimestamp(ts);
                            result.add(fileMsg);
                        }
                        break;
                    }
                }
            }

            // AI response
            if (run.responseText != null && !run.responseText.isEmpty()) {
                // Its id equals the run id, so later delta, final, audio and error events for this
                // run update it; it starts complete with seq 0.
                ChatMessage aiMsg = ChatMessage.aiDelta(run.id, run.responseText, 0);
                aiMsg.setPartial(false);
                aiMsg.setTimestamp(ts);

                // Check for TTS audio in files
                if (run.files != null) {
                    for (ClawdioClient.RunItem.RunFile f : run.files) {
                        // The first tts file with an audio MIME type becomes the reply's audio;
                        // upload files are ignored here.
                        if ("tts".equals(f.kind) && f.mimeType != null && f.mimeType.startsWith("audio/")) {
                            aiMsg.setAudioUrl(f.url);
                            break;
                        }
                    }
                }

                result.add(aiMsg);
            }
        }
        return result;
    }

    /**
     * Update credentials without full reconnection.
     */
    public void updateCredentials(String baseUrl, String token) {
        // Changes the existing client and socket in place without reconnecting or reloading
        // history; before init both are null and nothing happens.
        if (client != null) {
            client.setBaseUrl(baseUrl);
            client.setToken(token);
        }
        if (ws != null) {
            ws.updateCredentials(baseUrl, token);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disconnects the socket when the ViewModel is destroyed.
        if (ws != null) {
            ws.disconnect();
        }
    }

    // -- WebSocket event handling --

    private void handleWsEvent(WsEvent ev) {
        // Events without a type are ignored; each known type goes to one handler, and unknown ones
        // are only logged.
        if (ev == null || ev.type == null) return;

        switch (ev.type) {
            case "chat.delta":
                handleChatDelta(ev);
                break;
            case "chat.final":
                handleChatFinal(ev);
                break;
            case "chat.audio":
                handleChatAudio(ev);
                break;
            case "chat.error":
                handleChatError(ev);
                break;
            case "stt.complete":
                handleSttComplete(ev);
                break;
            case "cron.event":
                handleCronEvent(ev);
                break;
            case "status":
                // A status without a gateway value leaves the last one in place.
                if (ev.gateway != null) gatewayStatus.postValue(ev.gateway);
                break;
            default:
                Log.d(TAG, "Unhandled event type: " + ev.type);
                break;
        }
    }

    private void handleChatDelta(WsEvent ev) {
        // Log text is cut to its first 50 characters, so a 120-character delta logs 50.
        Log.d(TAG, "chat.delta: runId=" + ev.runId + " seq=" + ev.seq + " text=" + (ev.text != null ? ev.text.substring(0, Math.min(ev.text.length(), 50)) : "null"));
        List<ChatMessage> current = getCurrentMessages();

        boolean found = false;
        // Scans from the newest message for the assistant entry whose id is the run id.
        for (int i = current.size() - 1; i >= 0; i--) {
            ChatMessage m = current.get(i);
            if (m.getRole() == ChatMessage.Role.ASSISTANT
                    && ev.runId != null
                    && ev.runId.equals(m.getId())) {
                ChatMessage updated = m.copy();
                // Replaces rather than appends: deltas "Hel" then "Hello" show "Hello". A null
                // text blanks the message.
                updated.setText(ev.text != null ? ev.text : "");
                updated.setSeq(ev.seq);
                updated.setPartial(true);
                current.set(i, updated);
                found = true;
                break;
            }
        }

        // A delta without a run id adds nothing, though a new list instance is still published
        // below.
        if (!found && ev.runId != null) {
            // Create new AI message
            ChatMessage newMsg = ChatMessage.aiDelta(ev.runId, ev.text != null ? ev.text : "", ev.seq);
            current.add(newMsg);
        }

        // Uses setValue, so socket events must be handled on the main thread.
        messages.setValue(new ArrayList<>(current));
    }

    private void handleChatFinal(WsEvent ev) {
        Log.d(TAG, "chat.final: runId=" + ev.runId + " seq=" + ev.seq + " message=" + (ev.message != null ? ev.message.toString().substring(0, Math.min(ev.message.toString().length(), 200)) : "null"));
        List<ChatMessage> current = getCurrentMessages();

        // Extract text content from message field
        String finalText = extractTextFromMessage(ev.message);
        Log.d(TAG, "chat.final: finalText=" + (finalText != null ? finalText.substring(0, Math.min(finalText.length(), 100)) : "null"));

        for (int i = current.size() - 1; i >= 0; i--) {
            ChatMessage m = current.get(i);
            if (m.getRole() == ChatMessage.Role.ASSISTANT
                    && ev.runId != null
                    && ev.runId.equals(m.getId())) {
                ChatMessage updated = m.copy();
                // A final event without text parts keeps the text built from deltas.
                if (finalText != null) {
                    updated.setText(finalText);
                }
                updated.setPartial(false);
                current.set(i, updated);
                messages.setValue(new ArrayList<>(current));
                return;
            }
        }

        // If no existing message found, create one
        if (ev.runId != null) {
            // A final that arrives without earlier deltas becomes a complete message at once, with
            // seq 0.
            ChatMessage msg = ChatMessage.aiDelta(ev.runId, finalText != null ? finalText : "", 0);
            msg.setPartial(false);
            current.add(msg);
            messages.setValue(new ArrayList<>(current));
        }
    }

    /**
     * Attaches speech audio to the assistant message for the run by copying and replacing it.
     */
    private void handleChatAudio(WsEvent ev) {
        Log.d(TAG, "chat.audio: runId=" + ev.runId + " url=" + ev.url);
        List<ChatMessage> current = getCurrentMessages();

        for (int i = current.size() - 1; i >= 0; i--) {
            ChatMessage m = current.get(i);
            if (m.getRole() == ChatMessage.Role.ASSISTANT
                    && ev.runId != null
                    && ev.runId.equals(m.getId())) {
                ChatMessage updated = m.copy();
                // A null url still overwrites any earlier audio URL on the message.
                updated.setAudioUrl(ev.url);
                current.set(i, updated);
                messages.setValue(new ArrayList<>(current));

                // Auto-play fires only for a non-empty URL. pendingAutoPlayRunId is set before the
                // event is delivered, so an observer can read it through getPendingAutoPlayRunId. If
                // no assistant message has this run id, the audio event is dropped entirely.
                if (ev.url != null && !ev.url.isEmpty()) {
                    pendingAutoPlayRunId = ev.runId;
                    autoPlayAudioEvent.setValue(ev.url);
                }
                return;
            }
        }
    }

    /**
     * Looks for the user message whose server run id matches, set by sendVoice's success callback
     * or by run history. A transcript that arrives before sendVoice's response finds nothing and
     * is only logged.
     */
    private void handleSttComplete(WsEvent ev) {
        Log.d(TAG, "stt.complete: runId=" + ev.runId + " text=" + (ev.text != null ? ev.text.substring(0, Math.min(ev.text.length(), 50)) : "null"));
        List<ChatMessage> current = getCurrentMessages();

        for (int i = current.size() - 1; i >= 0; i--) {
            ChatMessage m = current.get(i);
            if (m.getRole() == ChatMessage.Role.USER
                    && m.getServerRunId() != null
                    && m.getServerRunId().equals(ev.runId)) {
                ChatMessage updated = m.copy();
                // Null text becomes empty; a null url keeps the audio URL already on the message.
                updated.setText(ev.text != null ? ev.text : "");
                if (ev.url != null) {
                    updated.setAudioUrl(ev.url);
                }
                current.set(i, updated);
                messages.setValue(new ArrayList<>(current));
                return;
            }
        }

        Log.w(TAG, "stt.complete: no matching user message for runId=" + ev.runId);
    }

    private void handleChatError(WsEvent ev) {
        List<ChatMessage> current = getCurrentMessages();

        for (int i = current.size() - 1; i >= 0; i--) {
            ChatMessage m = current.get(i);
            if (m.getRole() == ChatMessage.Role.ASSISTANT
                    && ev.runId != null
                    && ev.runId.equals(m.getId())) {
                ChatMessage updated = m.copy();
                String errorText = ev.error != null ? ev.error : "Error";
                String existing = updated.getText() != null ? updated.getText() : "";
                // Appends on a new line: "Hi" with error "timeout" becomes "Hi\n[Error: timeout]".
                // A missing error reads "Error".
                updated.setText(existing + "\n[Error: " + errorText + "]");
                updated.setPartial(false);
                current.set(i, updated);
                messages.setValue(new ArrayList<>(current));
                return;
            }
        }

        if (ev.runId != null) {
            // With no message for the run, the error alone forms a finished assistant message,
            // defaulting to "Unknown error".
            ChatMessage msg = ChatMessage.aiDelta(ev.runId,
                    "[Error: " + (ev.error != null ? ev.error : "Unknown error") + "]", 0);
            msg.setPartial(false);
            current.add(msg);
            messages.setValue(new ArrayList<>(current));
        }
    }

    /**
     * Extract text content from a message JSON element.
     */
    private String extractTextFromMessage(com.google.gson.JsonElement messageElement) {
        // Only a JSON object with a content array is read; anything else yields null.
        if (messageElement == null || !messageElement.isJsonObject()) return null;

        try {
            com.google.gson.JsonArray content = messageElement.getAsJsonObject()
                    .getAsJsonArray("content");
            if (content == null) return null;

            StringBuilder sb = new StringBuilder();
            // Joins the text parts with newlines and skips other types: text "a", an image part
            // and text "b" give "a\nb".
            for (int i = 0; i < content.size(); i++) {
                com.google.gson.JsonObject item = content.get(i).getAsJsonObject();
                String type = item.has("type") ? item.get("type").getAsString() : "";
                if ("text".equals(type) && item.has("text")) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(item.get("text").getAsString());
                }
            }
            // Returns null rather than an empty string when no text part exists, so
            // handleChatFinal keeps its previous text.
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            // A non-object content entry or non-array content throws, and the whole extraction
            // then yields null.
            Log.e(TAG, "Error parsing message content: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parse gateway history messages into ChatMessage list.
     */
    private List<ChatMessage> parseHistoryMessages(com.google.gson.JsonElement messagesElement) {
        List<ChatMessage> result = new ArrayList<>();
        // Non-array input yields an empty list, which loadHistoryFromGateway still posts, clearing
        // the screen.
        if (messagesElement == null || !messagesElement.isJsonArray()) return result;

        try {
            com.google.gson.JsonArray arr = messagesElement.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                com.google.gson.JsonObject item = arr.get(i).getAsJsonObject();
                // A missing role counts as non-user, so that entry becomes an assistant message.
                String role = item.has("role") ? item.get("role").getAsString() : "";

                // Extract text from content array
                com.google.gson.JsonArray content = item.has("content")
                        ? item.getAsJsonArray("content") : null;
                StringBuilder text = new StringBuilder();
                if (content != null) {
                    for (int j = 0; j < content.size(); j++) {
                        com.google.gson.JsonObject c = content.get(j).getAsJsonObject();
                        String cType = c.has("type") ? c.get("type").getAsString() : "";
                        if ("text".equals(cType) && c.has("text")) {
                            if (text.length() > 0) text.append("\n");
                            text.append(c.get("text").getAsString());
                        }
                    }
                }

                // Random ids mean these messages never match run ids from live events, and each
                // reload assigns new ids.
                String id = UUID.randomUUID().toString();
                ChatMessage msg;
                if ("user".equals(role)) {
                    msg = ChatMessage.userText(id, text.toString());
                } else {
                    msg = ChatMessage.aiDelta(id, text.toString(), 0);
                    msg.setPartial(false);
                }
                result.add(msg);
            }
        } catch (Exception e) {
            // Parsing stops at the first bad entry but keeps the messages built before it.
            Log.e(TAG, "Error parsing history: " + e.getMessage());
        }
        return result;
    }

    /**
     * Turns a cron event into a system line in the chat.
     */
    private void handleCronEvent(WsEvent ev) {
        Log.d(TAG, "cron.event: jobId=" + ev.jobId + " action=" + ev.action + " status=" + ev.status + " summary=" + ev.summary);

        String action = ev.action != null ? ev.action : "";
        String text;
        switch (action) {
            case "added":
                text = "Scheduled task created";
                if (ev.summary != null && !ev.summary.isEmpty()) {
                    text += ": " + ev.summary;
                }
                break;
            case "removed":
                text = "Scheduled task removed";
                break;
            case "started":
                text = "Scheduled task started";
                if (ev.summary != null && !ev.summary.isEmpty()) {
                    text += ": " + ev.summary;
                }
                break;
            case "finished":
                // Status "error" reports the error text; "skipped" and any other status report the
                // summary.
                if ("error".equals(ev.status)) {
                    text = "Scheduled task failed";
                    if (ev.error != null && !ev.error.isEmpty()) {
                        text += ": " + ev.error;
                    }
                } else if ("skipped".equals(ev.status)) {
                    text = "Scheduled task skipped";
                    if (ev.summary != null && !ev.summary.isEmpty()) {
                        text += ": " + ev.summary;
                    }
                } else {
                    text = "Scheduled task completed";
                    if (ev.summary != null && !ev.summary.isEmpty()) {
                        text += ": " + ev.summary;
                    }
                }
                break;
            default:
                // Unknown or missing actions return before any message or sound.
                return;
        }

        // Ends with the current millisecond so repeated events for one job stay distinct; job "j1"
        // finishing gives "cron-j1-finished-" plus the time. A missing job id uses a random UUID.
        String id = "cron-" + (ev.jobId != null ? ev.jobId : UUID.randomUUID().toString())
                + "-" + (ev.action != null ? ev.action : "") + "-" + System.currentTimeMillis();
        ChatMessage msg = ChatMessage.system(id, text);
        // addMessage uses setValue, so this handler also needs the main thread.
        addMessage(msg);

        if ("finished".equals(ev.action)) {
            // The sound fires for every finished event, including failed and skipped ones.
            playSoundEvent.postValue("cron_finished");
        }
    }

    /**
     * Copies, appends and republishes, so observers receive a new list; it must run on the main
     * thread.
     */
    private void addMessage(ChatMessage msg) {
        List<ChatMessage> current = getCurrentMessages();
        current.add(msg);
        messages.setValue(new ArrayList<>(current));
    }

    /**
     * Returns a copy, so callers can edit it without touching the list LiveData and observers
     * hold; a null value becomes an empty list.
     */
    private List<ChatMessage> getCurrentMessages() {
        List<ChatMessage> current = messages.getValue();
        if (current == null) current = new ArrayList<>();
        return new ArrayList<>(current);
    }
}
