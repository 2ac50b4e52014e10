package com.melvoza.goclaw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melvoza.goclaw.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Share target for ACTION_SEND and ACTION_SEND_MULTIPLE from other apps. Shared files go to the
 * chat or to the files tab as the user chooses; text always goes to the chat. Each file is copied
 * into the cache first, and MainActivity gets the copies through its share actions.
 */
public class ShareActivity extends AppCompatActivity {

    private static final String TAG = "ShareActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) uris.addAll(streams);
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) uris.add(stream);
        }

        // Text alone needs no choice.
        if (uris.isEmpty()) {
            sendToChat(text, uris);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Share to GoClaw")
                .setItems(new String[]{"Send to chat", "Upload to files"}, (dialog, which) -> {
                    // Each file is copied whole, so the copies are made off the main thread.
                    new Thread(() -> {
                        if (which == 0) {
                            sendToChat(text, uris);
                        } else {
                            uploadToFiles(uris);
                        }
                    }).start();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void sendToChat(String text, List<Uri> uris) {
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (File copy : copyToCache(uris)) fileUris.add(Uri.fromFile(copy));
        Intent main = mainIntent("com.melvoza.goclaw.SHARE_TO_CHAT").putExtra("share_text", text);
        if (fileUris.size() == 1) {
            main.putExtra("share_file_uri", fileUris.get(0));
        } else if (fileUris.size() > 1) {
            main.putParcelableArrayListExtra("share_file_uris", fileUris);
        }
        runOnUiThread(() -> {
            startActivity(main);
            finish();
        });
    }

    private void uploadToFiles(List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (File copy : copyToCache(uris)) paths.add(copy.getAbsolutePath());
        runOnUiThread(() -> {
            startActivity(mainIntent("com.melvoza.goclaw.SHARE_UPLOAD_FILES")
                    .putStringArrayListExtra("share_upload_paths", paths));
            finish();
        });
    }

    /** A copy that fails is reported and left out. */
    private List<File> copyToCache(List<Uri> uris) {
        List<File> copies = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                copies.add(FileUtils.copyUriToCache(this, uri));
            } catch (Exception e) {
                Log.e(TAG, "Copy failed for " + uri + ": " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, "Could not copy " + uri.getLastPathSegment()
                        + ": " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }
        return copies;
    }

    /** Brings the app's own task forward and hands the intent to a running MainActivity. */
    private Intent mainIntent(String action) {
        return new Intent(this, MainActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
