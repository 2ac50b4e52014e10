/*
 * Holds one message's role, kind and text, plus optional audio and file details, and is created
 * through static factories that fix the role and type. Role and id cannot change after creation,
 * while text, type, partial state, timestamp and the file fields have setters, so a streamed
 * message can be updated in place. The private constructor stamps the current time, and copy then
 * restores the original's timestamp.
 */
package com.melvoza.goclaw.model;

/**
 * One chat bubble. Assistant messages use the run id as their id; system messages for scheduled
 * tasks have ids starting with "cron-".
 */
public class ChatMessage {

    public enum Role { USER, ASSISTANT, SYSTEM }

    public enum Type { TEXT, VOICE, FILE }

    private String id;
    private Role role;
    private Type type;
    private String text;
    private String audioUrl;
    private String serverRunId;
    /**
     * aiDelta sets this to true and the other factories leave it false; setPartial can change it
     * afterwards.
     */
    private boolean partial;
    /**
     * The order number passed to aiDelta or setSeq; it stays 0 for the other factories.
     */
    private int seq;
    /**
     * Epoch milliseconds at creation, unless setTimestamp or copy replaces it.
     */
    private long timestamp;
    private String fileName;
    private String fileUrl;
    private String fileMimeType;
    /**
     * In bytes; it is 0 unless userFile or setFileSize sets it.
     */
    private long fileSize;

    /**
     * Leaves the audio and file fields null or zero; each factory fills in what its kind needs.
     */
    private ChatMessage(String id, Role role, Type type, String text) {
        this.id = id;
        this.role = role;
        this.type = type;
        this.text = text;
        this.timestamp = System.currentTimeMillis();
    }

    public static ChatMessage userText(String id, String text) {
        return new ChatMessage(id, Role.USER, Type.TEXT, text);
    }

    public static ChatMessage userVoice(String id, String text) {
        return new ChatMessage(id, Role.USER, Type.VOICE, text);
    }

    /**
     * The only factory that sets the file details; the text is stored alongside them.
     */
    public static ChatMessage userFile(String id, String text, String fileName, String fileUrl,
                                       String mimeType, long fileSize) {
        ChatMessage m = new ChatMessage(id, Role.USER, Type.FILE, text);
        m.fileName = fileName;
        m.fileUrl = fileUrl;
        m.fileMimeType = mimeType;
        m.fileSize = fileSize;
        return m;
    }

    /** An assistant message that is still streaming. */
    public static ChatMessage aiDelta(String id, String text, int seq) {
        ChatMessage m = new ChatMessage(id, Role.ASSISTANT, Type.TEXT, text);
        m.seq = seq;
        m.partial = true;
        return m;
    }

    public static ChatMessage system(String id, String text) {
        return new ChatMessage(id, Role.SYSTEM, Type.TEXT, text);
    }

    /** Every field is a value or an immutable string, so the copy shares no state. */
    public ChatMessage copy() {
        // The constructor stamps a new time, so the original timestamp is copied back below along
        // with every other field.
        ChatMessage m = new ChatMessage(id, role, type, text);
        m.audioUrl = audioUrl;
        m.serverRunId = serverRunId;
        m.partial = partial;
        m.seq = seq;
        m.timestamp = timestamp;
        m.fileName = fileName;
        m.fileUrl = fileUrl;
        m.fileMimeType = fileMimeType;
        m.fileSize = fileSize;
        return m;
    }

    public boolean isCron() {
        // A user or assistant message with a "cron-" id does not count; the null check keeps a
        // message without an id from throwing.
        return role == Role.SYSTEM && id != null && id.startsWith("cron-");
    }

    public String getId() { return id; }

    public Role getRole() { return role; }

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public String getAudioUrl() { return audioUrl; }

    public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }

    public String getServerRunId() { return serverRunId; }

    public void setServerRunId(String serverRunId) { this.serverRunId = serverRunId; }

    public boolean isPartial() { return partial; }

    public void setPartial(boolean partial) { this.partial = partial; }

    public void setSeq(int seq) { this.seq = seq; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public void setFileMimeType(String fileMimeType) { this.fileMimeType = fileMimeType; }

    public long getFileSize() { return fileSize; }

    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
}
