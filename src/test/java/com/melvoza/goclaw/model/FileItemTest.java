/*
 * Checks FileItem's derived values (display size, file type checks and creation time parsing) on
 * items filled field by field through the item helper.
 */
package com.melvoza.goclaw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Locale;

public class FileItemTest {

    private static FileItem item(String name, String mime, long size, String createdAt) {
        FileItem f = new FileItem();
        f.fileName = name;
        f.mimeType = mime;
        f.fileSize = size;
        f.createdAt = createdAt;
        return f;
    }

    @Test
    public void displaySizeUsesBinaryUnits() {
        // US locale fixes the decimal point in "1.5"; the setting stays in effect for the rest of
        // the JVM.
        Locale.setDefault(Locale.US);
        // 1023 stays in bytes, 1536 is 1.5 × 1024 and shows as KB, and 1536 × 1024 shows as 1.5
        // MB, each step being a factor of 1024.
        assertEquals("1023 B", item("a", null, 1023, null).getDisplaySize());
        assertEquals("1.5 KB", item("a", null, 1536, null).getDisplaySize());
        assertEquals("1.5 MB", item("a", null, 1536 * 1024, null).getDisplaySize());
    }

    @Test
    public void typeChecksAndThumbnails() {
        // The ".APK" name marks an APK in upper case even though the MIME type is generic.
        assertTrue(item("Game.APK", "application/octet-stream", 0, null).isApk());
        assertTrue(item("x", "application/vnd.android.package-archive", 0, null).hasThumbnail());
        assertTrue(item("x", "application/msword", 0, null).hasThumbnail());
        assertFalse(item("notes.txt", "text/plain", 0, null).hasThumbnail());
        assertFalse(item("x", null, 0, null).isOfficeDoc());
    }

    @Test
    public void createdAtIsReadAsUtcToTheSecond() {
        long expected = 1704067201000L; // 2024-01-01T00:00:01Z
        // The .999 fraction is dropped, giving whole seconds.
        assertEquals(expected, item("a", null, 0, "2024-01-01T00:00:01.999Z").getCreatedAtMillis());
        // The +05:00 offset yields the same millis as Z, so the offset is not applied.
        assertEquals(expected, item("a", null, 0, "2024-01-01T00:00:01+05:00").getCreatedAtMillis());
        // Unparseable text and null both give 0 instead of throwing.
        assertEquals(0, item("a", null, 0, "yesterday").getCreatedAtMillis());
        assertEquals(0, item("a", null, 0, null).getCreatedAtMillis());
    }
}
