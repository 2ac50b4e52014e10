/*
 * Copies a content Uri into the app cache and works out a file name and MIME type for it.
 * copyUriToCache names the copy through getFileName. getFileName tries, in order, the provider's
 * display name, the media store data path and the Uri's last segment, and finally builds a name
 * from the MIME type.
 */
package com.melvoza.goclaw.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * A cache file with the same name is overwritten by the new copy.
     */
    public static File copyUriToCache(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String fileName = getFileName(context, uri);
        // Keep only the last path component so a provider-supplied name cannot escape the cache dir
        File cacheFile = new File(context.getCacheDir(), new File(fileName).getName());

        try (InputStream in = resolver.openInputStream(uri);
             FileOutputStream out = new FileOutputStream(cacheFile)) {
            if (in == null) throw new IOException("Cannot open input stream for " + uri);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream; 0 also ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        return cacheFile;
    }

    public static String getFileName(Context context, Uri uri) {
        return getFileName(context, uri, null);
    }

    public static String getFileName(Context context, Uri uri, String mimeTypeHint) {
        // 1. Try OpenableColumns.DISPLAY_NAME (standard for file-provider URIs)
        try {
            // A null projection asks for all columns; exceptions are swallowed so that a provider
            // rejecting the query falls through to the next step.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        String n = cursor.getString(idx);
                        if (n != null && !n.isEmpty()) return n;
                    }
                }
            }
        } catch (Exception ignored) {}

        // 2. Try MediaStore._data column (real path from media store)
        try {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String data = cursor.getString(0);
                    if (data != null && !data.isEmpty()) {
                        String name = data.lastIndexOf('/') >= 0
                                ? data.substring(data.lastIndexOf('/') + 1) : data;
                        // An empty name from a trailing slash, or a name equal to "file", is
                        // skipped and falls through to step 3.
                        if (!name.isEmpty() && !"file".equals(name)) return name;
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Try URI last path segment if it looks like a real filename
        String lastSegment = uri.getLastPathSegment();
        // Example: a segment "image:42" has no dot and is skipped, "report.pdf" is returned, and
        // ".hidden" is rejected for its leading dot.
        if (lastSegment != null && lastSegment.contains(".") && !lastSegment.startsWith(".")) {
            if (lastSegment.lastIndexOf('/') >= 0) {
                lastSegment = lastSegment.substring(lastSegment.lastIndexOf('/') + 1);
            }
            if (!lastSegment.isEmpty()) return lastSegment;
        }

        // 4. Generate name from MIME type or hint
        String mimeType = null;
        try {
            mimeType = context.getContentResolver().getType(uri);
        } catch (Exception ignored) {}
        if (mimeType == null && mimeTypeHint != null) {
            mimeType = mimeTypeHint;
        }
        if (mimeType != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null) {
                String prefix = "file";
                if (mimeType.startsWith("image/")) prefix = "image";
                else if (mimeType.startsWith("video/")) prefix = "video";
                else if (mimeType.startsWith("audio/")) prefix = "audio";
                // Example: image/png gives image_<millis>.png; without an extension mapping, the
                // code falls through to "file".
                return prefix + "_" + System.currentTimeMillis() + "." + ext;
            }
        }
        // 5. Last resort fallback
        return "file";
    }

    /**
     * Unlike getFileName, an exception from getType reaches the caller here; only a null type
     * falls back to application/octet-stream.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
