/*
 * Shows a modal dialog that asks the agent, through ClawdioClient, to exercise one skill, then
 * mirrors the run's output into a scrolling monospace view. show builds the views and calls
 * sendTestRequest. Its success callback stores runId and starts pollOnce, which reschedules itself
 * on the main-thread handler until a final response, a failed status, or "done" with no text leads
 * to showFinished. The polling flag and runId are shared by the poll loop, Stop and the network
 * callbacks. Every view update is posted to the main looper, and Stop or Close dismisses the
 * dialog and runs onDone.
 */
package com.melvoza.goclaw.ui.skills;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvoza.goclaw.model.MsgResponse;
import com.melvoza.goclaw.model.StatusResponse;
import com.melvoza.goclaw.net.ClawdioClient;

import java.util.UUID;

/**
 * Dialog for testing a skill by asking the AI agent to use it.
 * Shows a live terminal-style view of the agent's response.
 */
public class SkillTestDialog {
  private static final int COL_BG = 0xFF0D0D0F;
  private static final int COL_SURFACE = 0xFF1A1A1F;
  private static final int COL_CYAN = 0xFF26C6DA;
  private static final int COL_GREEN = 0xFF00E676;
  private static final int COL_ORANGE = 0xFFFF9800;
  private static final int COL_ACCENT = 0xFFC83232;
  private static final int COL_TEXT_SEC = 0xFFB0B0B8;

  private final Context context;
  private final ClawdioClient client;
  private final String skillKey;
  private final String skillName;
  private final Runnable onDone;
  /**
   * Bound to the main looper, so view updates and poll retries run on the UI thread whatever
   * thread delivers the client callbacks.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private AlertDialog dialog;
  private TextView outputView;
  private ScrollView scrollView;
  private TextView titleView;
  private TextView actionBtn;
  private ImageButton shareBtn;

  /**
   * Null until the sendText reply arrives, so a Stop before then has no run to abort; that case is
   * handled in the reply callback instead.
   */
  private String runId;
  /**
   * True only between startPolling and either showFinished or stopTest; pollOnce and both status
   * callbacks check it, so replies that arrive after stopping are dropped.
   */
  private boolean polling = false;

  public SkillTestDialog(Context context, ClawdioClient client, String skillKey, String skillName, Runnable onDone) {
    this.context = context;
    this.client = client;
    this.skillKey = skillKey;
    this.skillName = skillName;
    this.onDone = onDone;
  }

  /**
   * Entry point for callers; the instance stays alive only through the dialog's listeners and the
   * pending callbacks.
   */
  public static void show(Context context, ClawdioClient client, String skillKey, String skillName, Runnable onDone) {
    new SkillTestDialog(context, client, skillKey, skillName, onDone).start();
  }

  /**
   * Builds the view tree top to bottom, shows the dialog, and only then sends the request, so
   * dialog is non-null and showing when the reply checks isShowing.
   */
  private void start() {
    float density = context.getResources().getDisplayMetrics().density;

    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(COL_BG);
    int pad = dp(16, density);
    root.setPadding(pad, pad, pad, pad);

    // Title
    titleView = new TextView(context);
    titleView.setText("Testing " + skillName + "...");
    titleView.setTextSize(16);
    titleView.setTextColor(Color.WHITE);
    titleView.setTypeface(null, Typeface.BOLD);
    root.addView(titleView);

    TextView subtitle = new TextView(context);
    subtitle.setText("Asking the AI agent to verify this skill works");
    subtitle.setTextSize(12);
    subtitle.setTextColor(COL_TEXT_SEC);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    subLp.topMargin = dp(4, density);
    subtitle.setLayoutParams(subLp);
    root.addView(subtitle);

    addSpacer(root, 12, density);

    // Scrollable output area (terminal style)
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
    outputView.setTextColor(COL_CYAN);
    outputView.setTypeface(Typeface.MONOSPACE);
    int termPad = dp(12, density);
    outputView.setPadding(termPad, termPad, termPad, termPad);
    outputView.setText("Sending test request...\n");
    scrollView.addView(outputView);
    root.addView(scrollView);

    addSpacer(root, 8, density);

    // Description
    TextView hint = new TextView(context);
    hint.setText("The AI agent will try to use this skill and report whether the connection and configuration are working.");
    hint.setTextSize(11);
    hint.setTextColor(COL_TEXT_SEC);
    root.addView(hint);

    addSpacer(root, 12, density);

    // Buttons row: [Close/Stop] [spacer] [Share icon]
    LinearLayout btnRow = new LinearLayout(context);
    btnRow.setOrientation(LinearLayout.HORIZONTAL);
    btnRow.setGravity(Gravity.CENTER_VERTICAL);

    actionBtn = new TextView(context);
    actionBtn.setText("Stop");
    actionBtn.setTextSize(14);
    actionBtn.setTextColor(Color.WHITE);
    actionBtn.setTypeface(null, Typeface.BOLD);
    actionBtn.setPadding(dp(24, density), dp(10, density), dp(24, density), dp(10, density));

    GradientDrawable actionBg = new GradientDrawable();
    actionBg.setCornerRadius(dp(8, density));
    actionBg.setColor(COL_ACCENT);
    actionBtn.setBackground(actionBg);
    // While the test runs, this button aborts the run; showFinished later swaps in a listener that
    // only dismisses.
    actionBtn.setOnClickListener(v -> stopTest());
    btnRow.addView(actionBtn);

    View btnSpacer = new View(context);
    // Zero width with weight 1 takes all leftover space, pushing the share icon to the right edge.
    btnSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
    btnRow.addView(btnSpacer);

    shareBtn = new ImageButton(context);
    shareBtn.setImageResource(android.R.drawable.ic_menu_share);
    shareBtn.setColorFilter(COL_TEXT_SEC);
    shareBtn.setBackgroundColor(Color.TRANSPARENT);
    int iconPad = dp(8, density);
    shareBtn.setPadding(iconPad, iconPad, iconPad, iconPad);
    shareBtn.setOnClickListener(v -> shareOutput());
    btnRow.addView(shareBtn);

    root.addView(btnRow);

    dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
        .setView(root)
        .setCancelable(false)
        .create();
    dialog.show();

    Window w = dialog.getWindow();
    if (w != null) {
      // The dialog takes 92% of the screen width, truncated to whole pixels: for example, 1080px
      // becomes 993px.
      int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.92);
      w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    sendTestRequest();
  }

  private void sendTestRequest() {
    String testMessage = "Test the skill '" + skillKey + "' (" + skillName + "). "
        + "Try to use it and verify the API key and configuration are correct. "
        + "Report clearly whether it is working or not, and include any error details.";

    // Use a special session for tests
    String sessionId = "skill-test";
    // A new random key on each call, so every test is sent as a distinct message.
    String idempotencyKey = UUID.randomUUID().toString();

    client.sendText(sessionId, testMessage, idempotencyKey, new ClawdioClient.Callback<MsgResponse>() {
      @Override
      public void onSuccess(MsgResponse result) {
        runId = result.id;
        // Stop closed the dialog before this reply, so the run is aborted instead of polled.
        if (!dialog.isShowing()) {
          client.abortMessage(runId, new ClawdioClient.Callback<Void>() {
            @Override public void onSuccess(Void r) {}
            @Override public void onError(String error) {}
          });
          return;
        }
        // Shows only the first eight characters of the run id.
        appendOutput("Request sent (id: " + runId.substring(0, 8) + "...)\n");
        appendOutput("Waiting for agent response...\n\n");
        startPolling();
      }

      @Override
      public void onError(String error) {
        appendOutput("\nError: " + error + "\n");
        showFinished(false);
      }
    });
  }

  private void startPolling() {
    polling = true;
    pollOnce();
  }

  private void pollOnce() {
    // Stops the loop once polling is cleared, and guards against polling before a run id exists.
    if (!polling || runId == null) return;

    client.getStatus(runId, new ClawdioClient.Callback<StatusResponse>() {
      @Override
      public void onSuccess(StatusResponse result) {
        if (!polling) return;
        // A run that errored or was aborted counts as a failure, even if it also returned text.
        boolean failed = "error".equals(result.status) || "aborted".equals(result.status);
        // The status reply carries the response text so far, so the view is replaced on each poll
        // rather than appended to.
        if (result.response != null && result.response.text != null) {
          setOutput(result.response.text);
          // A non-partial response ends the test, as a failure if its status is error or aborted.
          if (!result.response.partial) {
            showFinished(!failed);
            return;
          }
        }
        // Reached when there is no text, or the text is still partial; a failed status ends the
        // test here.
        if (failed) {
          appendOutput("\n\nStatus: " + result.status);
          showFinished(false);
          return;
        }
        // A finished run with no text still counts as success, with a note in place of output.
        if ("done".equals(result.status) && (result.response == null || result.response.text == null)) {
          appendOutput("\nAgent finished (no output captured).\n");
          showFinished(true);
          return;
        }
        // Still running, so the next poll comes after 1.5 seconds.
        handler.postDelayed(() -> pollOnce(), 1500);
      }

      @Override
      public void onError(String error) {
        if (!polling) return;
        // A failed status request does not end the test; it retries every 2 seconds until a result
        // arrives or the user stops.
        handler.postDelayed(() -> pollOnce(), 2000);
      }
    });
  }

  private void stopTest() {
    // Cleared before the abort, so any status reply still in flight is ignored by the polling
    // checks.
    polling = false;
    if (runId != null) {
      client.abortMessage(runId, new ClawdioClient.Callback<Void>() {
        @Override public void onSuccess(Void r) { appendOutput("\n\n--- Stopped by user ---"); }
        @Override public void onError(String error) {}
      });
    }
    // Close the dialog and notify caller
    dismissAndNotify();
  }

  private void showFinished(boolean success) {
    polling = false;
    // Posted to the UI thread; the check skips the update when Stop has already dismissed the
    // dialog.
    handler.post(() -> {
      if (dialog == null || !dialog.isShowing()) return;
      if (success) {
        titleView.setText("Test complete");
        titleView.setTextColor(COL_GREEN);
      } else {
        titleView.setText("Test failed");
        titleView.setTextColor(COL_ORANGE);
      }
      // Change action button to "Close"
      actionBtn.setText("Close");
      // After a finished run, Close only dismisses; nothing is left to abort.
      actionBtn.setOnClickListener(v -> dismissAndNotify());
    });
  }

  private void shareOutput() {
    if (outputView == null) return;
    String text = outputView.getText().toString();
    // Nothing is shared while the view is empty.
    if (text.isEmpty()) return;

    String shareText = "Skill Test: " + skillName + " (" + skillKey + ")\n"
        + "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n" + text;

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, "Skill Test: " + skillName);
    intent.putExtra(Intent.EXTRA_TEXT, shareText);
    // Wrapping the intent in a chooser lets the user pick the target app on each share.
    context.startActivity(Intent.createChooser(intent, "Share test output"));
  }

  private void dismissAndNotify() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    // onDone runs on every Stop or Close tap, after the dialog is dismissed.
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
        // This also replaces the earlier "Request sent" and "Waiting" lines with the latest
        // response text.
        outputView.setText(text);
        scrollToBottom();
      }
    });
  }

  private void scrollToBottom() {
    if (scrollView != null) {
      // Posted so the scroll happens after the TextView has been laid out with the new text;
      // otherwise it would stop short of the last lines.
      scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }
  }

  private void addSpacer(LinearLayout parent, int dpH, float density) {
    View s = new View(context);
    s.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(dpH, density)));
    parent.addView(s);
  }

  private int dp(int value, float density) {
    // Converts dp to pixels, rounding to the nearest pixel: 16dp at density 2.625 gives 42.0 + 0.5
    // = 42.5, which truncates to 42.
    return (int) (value * density + 0.5f);
  }
}
