/*
 * Holds a polled message status, with the reply's text, progress flags and attached file
 * references nested in ResponseDetail and FileRef.
 */
package com.melvoza.goclaw.model;

import java.util.List;

public class StatusResponse {
    public String id;

    public String status;

    public String transcription;

    public ResponseDetail response;

    public static class ResponseDetail {
        public String text;

        public boolean partial;

        public int seq;

        public boolean hasAudio;

        public List<FileRef> files;
    }

    public static class FileRef {
        public String url;

        public String id;

        public String type;
    }
}
