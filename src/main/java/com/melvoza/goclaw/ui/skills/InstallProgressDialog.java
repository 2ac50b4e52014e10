/*
 * Shows a modal, terminal-style dialog while an agent run installs a named binary, and reports
 * when that run ends. show() builds the instance and start() lays out the views, then sends the
 * install prompt; the id returned by sendText is kept in runId, and pollOnce queries getStatus
 * with it, rescheduling itself on the main-thread handler until a final text, an error or aborted
 * status, or a done status ends the run. The polling flag is shared by every callback: stopInstall
 * and showFinished clear it, so late status replies and queued polls do nothing. View changes are
 * posted to the main looper, whatever thread the client calls back on. onDone runs when the user
 * leaves through Stop or Close.
 */
package com.melvoza.goclaw.ui.skills;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvoza.goclaw.model.MsgResponse;
import com.melvoza.goclaw.model.StatusResponse;
import com.melvoza.goclaw.net.ClawdioClient;

import java.util.UUID;

/**
 * Install terminal dialog that shows live output while the agent installs a
 * missing binary. Polls the run status so that progress updates (including
 * "partial" responses) appear as they arrive.
 */
public class InstallProgressDialog {

    /**
     * ARGB colours: green is used for terminal text and the success title, orange for the failure
     * title, and the accent for the action button's background.
     */
    private static final int COL_BG = 0xFF0D0D0F;
    private static final int COL_GREEN = 0xFF00E676;
    private static final int COL_SURFACE = 0xFF1A1A1F;
    private static final int COL_ORANGE = 0xFFFF9800;
    private static final int COL_ACCENT = 0xFFC83232;
    private static final int COL_TEXT_SEC = 0xFFB0B0B8;

    private final Context context;
    private final ClawdioClient client;
    private final String binaryName;
    private final Runnable onDone;
    /**
     * Bound to the main looper, so every view update and every rescheduled poll runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AlertDialog dialog;
    private TextView outputView;
    private TextView titleView;
    private ScrollView scrollView;
    private TextView actionBtn;

    /**
     * Stays null until sendText succeeds; pollOnce and stopInstall check it before contacting the
     * server.
     */
    private String runId;
    /**
     * True only from startPolling until stopInstall or showFinished; each status callback checks
     * it before acting.
     */
    private boolean polling = false;
    private boolean finished = false;

    public InstallProgressDialog(Context context, ClawdioClient client, String binaryName, Runnable onDone) {
        this.context = context;
        this.client = client;
        this.binaryName = binaryName;
        this.onDone = onDone;
    }

    /** Launch the install flow: show dialog, send prompt, poll status. */
    public static void show(Context context, ClawdioClient client, String binaryName, Runnable onDone) {
        new InstallProgressDialog(context, client, binaryName, onDone).start();
    }

    private void start() {
        // Pixels per dp on this screen, passed to dp() for every size below.
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(COL_BG);
        int pad = dp(16, density);
        root.setPadding(pad, pad, pad, pad);

        // Title
        titleView = new TextView(context);
        titleView.setText("Installing " + binaryName + "...");
        titleView.setTextSize(16);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(titleView);

        addSpacer(root, 12, density);

        // Terminal output area
        scrollView = new ScrollView(context);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(300, density));
        scrollView.setLayoutParams(scrollLp);
        GradientDrawable termBg = new GradientDrawable();
        termBg.setCornerRadius(dp(8, density));
        termBg.setColor(COL_SURFACE);
        scrollView.setBackground(termBg);

        outputView = new TextView(context);
        outputView.setTextSize(12);
        outputView.setTextColor(COL_GREEN);
        outputView.setTypeface(android.graphics.Typeface.MONOSPACE);
        int termPad = dp(12, density);
        outputView.setPadding(termPad, termPad, termPad, termPad);
        outputView.setText("Sending install request...\n");
        scrollView.addView(outputView);
        root.addView(scrollView);

        addSpacer(root, 8, density);

        // Info text
        TextView statusHint = new TextView(context);
        statusHint.setText("The AI agent will attempt to install " + binaryName
                + " using the system package manager.");
        statusHint.setTextSize(11);
        statusHint.setTextColor(COL_TEXT_SEC);
        root.addView(statusHint);

        addSpacer(root, 12, density);

        // Action button row
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_VERTICAL);

        actionBtn = new TextView(context);
        actionBtn.setText("Stop");
        actionBtn.setTextSize(14);
        actionBtn.setTextColor(Color.WHITE);
        actionBtn.setTypeface(null, android.graphics.Typeface.BOLD);
        actionBtn.setPadding(dp(24, density), dp(10, density), dp(24, density), dp(10, density));
        GradientDrawable actionBg = new GradientDrawable();
        actionBg.setCornerRadius(dp(8, density));
        actionBg.setColor(COL_ACCENT);
        actionBtn.setBackground(actionBg);
        actionBtn.setOnClickListener(v -> stopInstall());
        btnRow.addView(actionBtn);

        root.addView(btnRow);

        // Not cancelable, so back presses and outside taps do nothing; the only exit is the action
        // button, which always reaches dismissAndNotify and onDone.
        dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
                .setView(root)
                .setCancelable(false)
                .create();
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The window is sized once it is shown, to 92% of the screen width: 1080 px gives
            // (int) 993.6 = 993 px.
            window.setLayout((int) (screenWidth * 0.92), LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Sent only after every view exists, since the callbacks write to outputView, titleView
        // and actionBtn.
        sendInstallRequest();
    }

    /** Send the install prompt to the agent. */
    private void sendInstallRequest() {
        String prompt = "Install the program '" + binaryName + "' on this system. "
                + "Use apt-get or the appropriate package manager. Show the full output.";
        // A new random key is made each time, and this method is called only from start(), so each
        // dialog sends one request under its own key.
        String idempotencyKey = UUID.randomUUID().toString();
        client.sendText("skill-install", prompt, idempotencyKey, new ClawdioClient.Callback<MsgResponse>() {
            @Override
            public void onSuccess(MsgResponse result) {
                // runId stays null until this point; pollOnce and stopInstall skip the server
                // while it is null. If Stop has closed the dialog, the run is aborted here instead.
                runId = result.id;
                if (!dialog.isShowing()) {
                    client.abortMessage(runId, new ClawdioClient.Callback<Void>() {
                        @Override public void onSuccess(Void r) {}
                        @Override public void onError(String error) {}
                    });
                    return;
                }
                // Shows only the first 8 characters of the id, so the id must be at least 8
                // characters long or substring throws.
                appendOutput("Request sent (id: " + runId.substring(0, 8) + "...)\n");
                appendOutput("Waiting for agent response...\n\n");
                startPolling();
            }

            @Override
            public void onError(String error) {
                // A failed send never sets runId, so there is nothing to poll or abort; the dialog
                // switches to its failed state with a Close button.
                appendOutput("\nError: " + error + "\n");
                showFinished(false);
            }
        });
    }

    /** Start polling for agent output. */
    private void startPolling() {
        // Set before the first poll, because pollOnce returns at once while this flag is false.
        polling = true;
        pollOnce();
    }

    /** Single poll iteration; reschedules itself until the run ends. */
    private void pollOnce() {
        if (!polling || runId == null) return;

        client.getStatus(runId, new ClawdioClient.Callback<StatusResponse>() {
            @Override
            public void onSuccess(StatusResponse result) {
                // Checked again after the round trip, since Stop or a finish may have happened
                // while the request was in flight.
                if (!polling) return;

                boolean failed = "error".equals(result.status) || "aborted".equals(result.status);
                // Each reply replaces the whole output with the latest text. A reply with text
                // that is not partial ends the run, as a failure if its status is error or aborted.
                if (result.response != null && result.response.text != null) {
                    // Example: status "running" with partial text shows that text and polls again
                    // after 1.5 s; status "error" with non-partial text shows it and ends as
                    // failed.
                    setOutput(result.response.text);

                    if (!result.response.partial) {
                        showFinished(!failed);
                        return;
                    }
                }

                // Reached when an error or aborted reply has no text, or only partial text; the
                // status word is appended under whatever output is already there.
                if (failed) {
                    appendOutput("\n\nStatus: " + result.status);
                    showFinished(false);
                    return;
                }

                // A done status with partial text does not match here and is polled again.
                if ("done".equals(result.status) && (result.response == null || result.response.text == null)) {
                    appendOutput("\nAgent finished (no output captured).\n");
                    showFinished(true);
                    return;
                }

                handler.postDelayed(() -> pollOnce(), 1500);
            }

            @Override
            public void onError(String error) {
                if (!polling) return;
                // Transport errors are retried every 2 s, with no limit on attempts, for as long
                // as polling stays true.
                handler.postDelayed(() -> pollOnce(), 2000);
            }
        });
    }

    /** Stop polling and abort the run. */
    private void stopInstall() {
        // Cleared first, so status replies still in flight are ignored once they arrive.
        polling = false;
        if (runId != null) {
            client.abortMessage(runId, new ClawdioClient.Callback<Void>() {
                @Override public void onSuccess(Void result) {
                    appendOutput("\n\n--- Aborted by user ---");
                }
                @Override public void onError(String error) {}
            });
        }
        // The dialog closes without waiting for the abort reply; when runId is still null,
        // sendText's success callback sees the closed dialog and aborts the run.
        dismissAndNotify();
    }

    /** Show finished state. */
    private void showFinished(boolean success) {
        polling = false;
        finished = true;
        handler.post(() -> {
            // A posted update can run after the dialog is gone, so it does nothing then.
            if (dialog == null || !dialog.isShowing()) return;
            if (success) {
                titleView.setText("Installation complete");
                titleView.setTextColor(COL_GREEN);
            } else {
                titleView.setText("Installation failed");
                titleView.setTextColor(COL_ORANGE);
            }
            actionBtn.setText("Close");
            // Swapping the listener means a finished run is closed, not aborted.
            actionBtn.setOnClickListener(v -> dismissAndNotify());
        });
    }

    private void dismissAndNotify() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (onDone != null) onDone.run();
    }

    private void appendOutput(String text) {
        handler.post(() -> {
            if (outputView != null) {
                outputView.append(text);
                scrollToBottom();
            }
        });
    }

    private void setOutput(String text) {
        handler.post(() -> {
            if (outputView != null) {
                // Replaces everything shown so far, including the "Request sent" lines, because
                // each status reply carries the full text.
                outputView.setText(text);
                scrollToBottom();
            }
        });
    }

    private void scrollToBottom() {
        if (scrollView != null) {
            // Posted to the ScrollView so the scroll happens after the new text has been laid out;
            // scrolling at once could stop short of the last line.
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    private void addSpacer(LinearLayout parent, int dpH, float density) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(dpH, density)));
        parent.addView(spacer);
    }

    private int dp(int dp, float density) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 12 dp at density 2.625 is 31.5
        // + 0.5 = 32 px.
        return (int) (dp * density + 0.5f);
    }
}
