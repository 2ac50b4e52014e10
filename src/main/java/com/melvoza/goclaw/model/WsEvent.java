/*
 * Holds one event decoded from the events WebSocket. A single class covers every event type, so
 * each frame fills only some fields. message and data stay raw JSON for the consumer to read.
 */
package com.melvoza.goclaw.model;

import com.google.gson.JsonElement;

import java.util.List;

public class WsEvent {
    public String type;
    public String runId;
    public String text;
    public String mimeType;
    public List<FileRef> files;
    public String jobId;
    public String status;
    public String error;
    public String phase;
    public JsonElement message;
    public JsonElement data;
    public int seq;
    public String action;
    public String summary;
    public String gateway;
    public long nextRunMs;
    public String url;
    public String fileId;

    public static class FileRef {
        public String url;
        public String id;
        public String type;
    }
}
