/*
 * Holds one file record and derives what a file list needs from it: a name, a readable size, a
 * media category read from the MIME type, and a sortable timestamp. Each category test stands
 * alone. hasThumbnail ORs them together, and isVoiceArtifact combines kind, MIME type and file
 * name.
 */
package com.melvoza.goclaw.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileItem {
    public String id;
    public String source;
    public String fileName;
    public String mimeType;
    public String kind;
    public long fileSize;
    public String createdAt;
    public String url;
    public String runId;

    public String getDisplayName() {
        // Uses the id when the file name is null or empty, so the result is null only when both
        // are missing.
        return fileName != null && !fileName.isEmpty() ? fileName : id;
    }

    public String getDisplaySize() {
        // Uses binary units with one decimal, so 1536 bytes gives 1.5 KB, 1048576 gives 1.0 MB and
        // 1023 gives 1023 B. The decimal separator follows the default locale.
        if (fileSize >= 1024 * 1024) return String.format("%.1f MB", fileSize / (1024.0 * 1024));
        if (fileSize >= 1024) return String.format("%.1f KB", fileSize / 1024.0);
        return fileSize + " B";
    }

    public boolean isImage() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public boolean isAudio() {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public boolean isPdf() {
        return mimeType != null && mimeType.equals("application/pdf");
    }

    public boolean isOfficeDoc() {
        if (mimeType == null) return false;
        return mimeType.equals("application/msword")
                || mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || mimeType.equals("application/vnd.ms-excel")
                || mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                || mimeType.equals("application/vnd.ms-powerpoint")
                || mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    public boolean isApk() {
        // Matches either the package MIME type or an .apk name in any letter case, so a file with
        // a generic MIME type still counts.
        return (mimeType != null && mimeType.equals("application/vnd.android.package-archive"))
                || (fileName != null && fileName.toLowerCase().endsWith(".apk"));
    }

    public boolean hasThumbnail() {
        return isImage() || isVideo() || isPdf() || isOfficeDoc() || isAudio() || isApk();
    }


    /**
     * The kind checks ignore case, processed files count only when they are audio, and the file
     * name must match exactly, including case.
     */
    public boolean isVoiceArtifact() {
        // TTS output file
        if ("tts".equalsIgnoreCase(kind)) return true;
        // Processed audio
        if ("processed".equalsIgnoreCase(kind) && isAudio()) return true;
        // Original .3gp recording by filename
        if (fileName != null && fileName.equals("ptt_recording.3gp")) return true;
        return false;
    }

    /** Parse ISO-8601 createdAt string to epoch millis for sorting. Returns 0 on failure. */
    public long getCreatedAtMillis() {
        // A missing timestamp sorts as 0, the same as one that fails to parse.
        if (createdAt == null || createdAt.isEmpty()) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strip fractional seconds / timezone suffix for simple parsing
            String clean = createdAt;
            if (clean.endsWith("Z")) clean = clean.substring(0, clean.length() - 1);
            // Keeps the first 19 characters, which is the length of the yyyy-MM-ddTHH:mm:ss
            // pattern. Fractional seconds and any offset are dropped, and the rest is read as UTC.
            if (clean.length() > 19) clean = clean.substring(0, 19);
            Date d = sdf.parse(clean);
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
