/*
 * Builds a full-height bottom sheet, entirely in code, for one SkillItem. It shows a header, a
 * status row with an enable switch, and input cards for the primary env var, the other missing env
 * vars and the missing config paths. It also lists missing binaries with install buttons and
 * offers save and test buttons. Saving or toggling sends updateSkill through the ClawdioClient
 * held by the activity's ChatViewModel and shows a blocking overlay. It then polls
 * checkGatewayStatus about once a second for up to 40 seconds, refetches the skill list and shows
 * the matching skill's new state. The item must be set through newInstance before the dialog is
 * created. The input lists and overlay views are filled in onCreateDialog and read later by the
 * save and poll paths. The pollingGateway flag is shared by polling, the overlay's cancel button
 * and dismiss.
 */
package com.melvoza.goclaw.ui.skills;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.SkillItem;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail bottom sheet showing skill information and inline configuration.
 */
public class SkillDetailSheet extends BottomSheetDialogFragment {

    // Theme colors
    private static final int COL_BG = 0xFF0D0D0F;
    private static final int COL_SURFACE = 0xFF1A1A1F;
    private static final int COL_SURFACE_EL = 0xFF1E1E24;
    private static final int COL_ACCENT = 0xFFC83232;
    private static final int COL_TEXT = 0xFFFFFFFF;
    private static final int COL_TEXT_SEC = 0xFFB0B0B8;
    private static final int COL_TEXT_TER = 0xFF707078;
    private static final int COL_GREEN = 0xFF00E676;
    private static final int COL_ORANGE = 0xFFFF9800;
    private static final int COL_DIVIDER = 0xFF2A2A30;

    /**
     * Skill being shown. It is set by newInstance and replaced by the refreshed copy after a
     * successful refresh, so the status row and switch always reflect the most recent fetch.
     */
    private SkillItem item;
    /**
     * Called after super.onDismiss on every dismiss, so the host can react once the sheet has
     * closed.
     */
    private OnDismissListener dismissListener;
    /**
     * Stays null unless the skill has a non-empty primaryEnv. saveAndTest reads it twice: once for
     * the apiKey parameter and once for the env entry under the primaryEnv name.
     */
    private EditText primaryKeyInput;
    /**
     * One entry per missing env var other than primaryEnv, in missingEnv order. saveAndTest reads
     * these inputs when Save is pressed.
     */
    private final List<EnvField> envFields = new ArrayList<>();
    /**
     * One entry per missingConfig path. Each entry's isToggle says whether its control is a Switch
     * or an EditText, and saveAndTest casts on that basis.
     */
    private final List<ConfigField> configFields = new ArrayList<>();
    /**
     * Sits above the scroll content inside the outer FrameLayout. Because it is clickable, touches
     * on it are consumed and do not reach the inputs underneath while a request is running.
     */
    private FrameLayout overlayFrame;
    private TextView overlayMessage;
    private TextView overlayCancelBtn;
    private TextView testResultView;
    private TextView statusText;
    private Switch enableSwitch;
    /**
     * Bound to the main looper, so delayed polls run on the UI thread, where the overlay and
     * result views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a poll sequence is running. It is cleared by hideReconnectOverlay and onDismiss,
     * and every pending poll callback or delayed poll checks it and returns early once it is
     * false.
     */
    private boolean pollingGateway = false;
    /**
     * Set around each programmatic setChecked call. Without it, reverting or syncing the switch
     * would fire the listener and send another toggle request.
     */
    private boolean switchChanging = false;
    /**
     * Copied from hasAnyConfig once the configuration cards are built. It records whether any
     * input card was added.
     */
    private boolean hasConfigFields = false;

    /**
     * Host callback run from onDismiss after the sheet has closed.
     */
    public interface OnDismissListener {
        void onDismissed();
    }

    /**
     * Stores the skill straight into the item field rather than into fragment arguments.
     * onCreateDialog relies on it being non-null when the dialog is built.
     */
    public static SkillDetailSheet newInstance(SkillItem item) {
        SkillDetailSheet sheet = new SkillDetailSheet();
        sheet.item = item;
        return sheet;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Clears pollingGateway before anything else. Any status callback or delayed poll that arrives
     * after the sheet closes then stops at its flag check instead of touching the detached views.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        pollingGateway = false;
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment creates a BottomSheetDialog, so this cast holds. The typed
        // dialog is needed for the show listener below.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // With no skill there is nothing to render. The sheet dismisses itself but still returns
        // the dialog, because this method must not return null.
        if (item == null) {
            dismiss();
            return dialog;
        }

        // Screen density passed to dp() for every size. For example, at density 3.0, dp(20) gives
        // (int)(60 + 0.5) = 60 pixels.
        float density = getResources().getDisplayMetrics().density;

        // Outer frame for overlay support
        FrameLayout outerFrame = new FrameLayout(requireContext());

        // The outer frame holds the scroll view first and the overlay last. A FrameLayout draws
        // later children on top, so the overlay covers everything when it is visible.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(COL_BG);
        // Stretches the content column to the full viewport height when there is little content,
        // so the background fills the sheet.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int hPad = dp(20, density);
        // Horizontal padding is 20 dp on both sides, with a small top and a larger bottom. The
        // larger bottom keeps the last section clear of the screen edge.
        root.setPadding(hPad, dp(8, density), hPad, dp(32, density));
        scroll.addView(root);
        outerFrame.addView(scroll);

        // ─── Drag handle ────────────────────────────────────────────────
        View handle = new View(requireContext());
        // Small rounded bar centred at the top, drawn as the visual drag handle of the sheet.
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setCornerRadius(dp(2, density));
        handleBg.setColor(COL_TEXT_TER);
        handle.setBackground(handleBg);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(40, density), dp(4, density));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.topMargin = dp(8, density);
        handleLp.bottomMargin = dp(16, density);
        handle.setLayoutParams(handleLp);
        root.addView(handle);

        // ─── Header: emoji + name + key + version ───────────────────────
        LinearLayout headerRow = new LinearLayout(requireContext());
        // Row with an optional emoji on the left and a vertical column holding name, key and
        // version.
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        // The emoji is added only when it is non-empty, so skills without one start the row
        // directly with the name column.
        if (item.emoji != null && !item.emoji.isEmpty()) {
            TextView emojiTv = new TextView(requireContext());
            emojiTv.setText(item.emoji);
            emojiTv.setTextSize(28);
            LinearLayout.LayoutParams emojiLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emojiLp.setMarginEnd(dp(12, density));
            emojiTv.setLayoutParams(emojiLp);
            headerRow.addView(emojiTv);
        }

        LinearLayout nameCol = new LinearLayout(requireContext());
        nameCol.setOrientation(LinearLayout.VERTICAL);

        // Display name falls back from name to skillKey to the literal "Skill". launchTest repeats
        // the same chain for the test dialog title.
        String name = item.name != null ? item.name : (item.skillKey != null ? item.skillKey : "Skill");
        TextView nameTv = new TextView(requireContext());
        nameTv.setText(name);
        nameTv.setTextSize(20);
        nameTv.setTextColor(COL_TEXT);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameCol.addView(nameTv);

        if (item.skillKey != null) {
            TextView keyTv = new TextView(requireContext());
            keyTv.setText(item.skillKey);
            keyTv.setTextSize(12);
            keyTv.setTextColor(COL_TEXT_TER);
            nameCol.addView(keyTv);
        }

        // The version is prefixed with "v"; for example, "1.2" is shown as "v1.2". A null or empty
        // version adds no line.
        if (item.version != null && !item.version.isEmpty()) {
            TextView verTv = new TextView(requireContext());
            verTv.setText("v" + item.version);
            verTv.setTextSize(11);
            verTv.setTextColor(0xFF26C6DA);
            nameCol.addView(verTv);
        }

        headerRow.addView(nameCol);
        root.addView(headerRow);

        addSpacer(root, 16, density);

        // ─── Status + enable toggle ─────────────────────────────────────
        LinearLayout statusRow = new LinearLayout(requireContext());
        // Rounded row that pairs the status text, which takes all spare width through weight 1,
        // with the enable switch on the right.
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setCornerRadius(dp(12, density));
        statusBg.setColor(COL_SURFACE);
        statusRow.setBackground(statusBg);
        int statusPad = dp(14, density);
        statusRow.setPadding(dp(16, density), statusPad, dp(16, density), statusPad);

        statusText = new TextView(requireContext());
        // updateStatusText runs before the text size is set. It only needs statusText to be
        // non-null, which the line above ensures.
        updateStatusText();
        statusText.setTextSize(14);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        statusText.setLayoutParams(statusLp);
        statusRow.addView(statusText);

        enableSwitch = new Switch(requireContext());
        // The switch shows enabled as the inverse of disabled. It is set before the listener is
        // attached, so this initial state does not send a request.
        enableSwitch.setChecked(!item.disabled);
        // The listener passes disable as the inverse of the new state. For example, a user turning
        // the switch off gives isChecked false and calls toggleSkill(true).
        enableSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            if (switchChanging) return;
            toggleSkill(!isChecked);
        });
        statusRow.addView(enableSwitch);

        root.addView(statusRow);

        addSpacer(root, 20, density);

        // ─── Configuration section ──────────────────────────────────────
        TextView configTitle = makeSectionTitle("CONFIGURATION", density);
        root.addView(configTitle);

        // Becomes true once any primary, env or config card is built. It decides whether to show
        // the "no configuration" message and the Save button.
        boolean hasAnyConfig = false;

        // Primary API key
        if (item.primaryEnv != null && !item.primaryEnv.isEmpty()) {
            // A primary env var always gets a card, whether missing or already set. The set case
            // lets the user replace an existing key.
            hasAnyConfig = true;
            // The primary key counts as missing only when missingEnv lists it by name. For
            // example, with primaryEnv "SERVICE_API_KEY" and missingEnv ["SERVICE_API_KEY"], the
            // card gets the orange dot, the NOT SET badge and the "Required" helper text.
            boolean isPrimaryMissing = item.missingEnv != null && item.missingEnv.contains(item.primaryEnv);

            LinearLayout card = makeCard(density);

            // Label + status badge
            LinearLayout labelRow = new LinearLayout(requireContext());
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView dot = new TextView(requireContext());
            dot.setText("● ");
            dot.setTextColor(isPrimaryMissing ? COL_ORANGE : COL_GREEN);
            dot.setTextSize(12);
            labelRow.addView(dot);

            TextView label = new TextView(requireContext());
            // Label is the humanized name; "SERVICE_API_KEY" shows as "Service API KEY".
            label.setText(humanize(item.primaryEnv));
            label.setTextSize(16);
            label.setTextColor(COL_TEXT);
            label.setTypeface(null, Typeface.BOLD);
            labelRow.addView(label);

            // Status badge
            TextView badge = new TextView(requireContext());
            if (isPrimaryMissing) {
                badge.setText("  NOT SET  ");
                badge.setTextColor(Color.WHITE);
                GradientDrawable badgeBg = new GradientDrawable();
                badgeBg.setCornerRadius(dp(4, density));
                badgeBg.setColor(COL_ORANGE);
                badge.setBackground(badgeBg);
            } else {
                badge.setText("  SET  ");
                badge.setTextColor(Color.WHITE);
                GradientDrawable badgeBg = new GradientDrawable();
                badgeBg.setCornerRadius(dp(4, density));
                badgeBg.setColor(COL_GREEN);
                badge.setBackground(badgeBg);
            }
            badge.setTextSize(10);
            badge.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeLp.setMarginStart(dp(8, density));
            badge.setLayoutParams(badgeLp);
            labelRow.addView(badge);

            card.addView(labelRow);

            // Helper text
            TextView helper = new TextView(requireContext());
            helper.setText(isPrimaryMissing
                    ? "Required — this skill needs this key to function"
                    : "Currently set — enter a new value to update");
            helper.setTextSize(12);
            helper.setTextColor(isPrimaryMissing ? COL_ORANGE : COL_TEXT_TER);
            LinearLayout.LayoutParams helperLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            helperLp.topMargin = dp(4, density);
            helper.setLayoutParams(helperLp);
            card.addView(helper);

            // Input + eye toggle
            LinearLayout inputRow = new LinearLayout(requireContext());
            inputRow.setOrientation(LinearLayout.HORIZONTAL);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams inputRowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputRowLp.topMargin = dp(10, density);
            inputRow.setLayoutParams(inputRowLp);

            // The primary input is always created masked, whatever its name, so it always gets an
            // eye button to reveal what was typed.
            primaryKeyInput = makeInput(item.primaryEnv, true, density);
            LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            primaryKeyInput.setLayoutParams(inputLp);
            inputRow.addView(primaryKeyInput);

            // Eye toggle button
            ImageButton eye = makeEyeButton(primaryKeyInput, density);
            inputRow.addView(eye);

            card.addView(inputRow);
            root.addView(card);
            addSpacer(root, 8, density);
        }

        // Other missing env vars (not primary)
        List<String> otherEnvVars = new ArrayList<>();
        // Every missingEnv entry except primaryEnv gets a card. When primaryEnv is null, equals
        // returns false and all entries are kept. Each entry must be non-null, because equals is
        // called on it.
        if (item.missingEnv != null) {
            for (String e : item.missingEnv) {
                if (!e.equals(item.primaryEnv)) otherEnvVars.add(e);
            }
        }

        // Every one of these cards shows NOT SET, because the list comes only from missingEnv.
        for (String envKey : otherEnvVars) {
            hasAnyConfig = true;
            LinearLayout card = makeCard(density);

            LinearLayout labelRow = new LinearLayout(requireContext());
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView dot = new TextView(requireContext());
            dot.setText("● ");
            dot.setTextColor(COL_ORANGE);
            dot.setTextSize(11);
            labelRow.addView(dot);

            TextView label = new TextView(requireContext());
            label.setText(humanize(envKey));
            label.setTextSize(14);
            label.setTextColor(COL_TEXT);
            label.setTypeface(null, Typeface.BOLD);
            labelRow.addView(label);

            TextView envBadge = new TextView(requireContext());
            envBadge.setText("  NOT SET  ");
            envBadge.setTextColor(Color.WHITE);
            envBadge.setTextSize(10);
            envBadge.setTypeface(null, Typeface.BOLD);
            GradientDrawable envBadgeBg = new GradientDrawable();
            envBadgeBg.setCornerRadius(dp(4, density));
            envBadgeBg.setColor(COL_ORANGE);
            envBadge.setBackground(envBadgeBg);
            LinearLayout.LayoutParams envBadgeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            envBadgeLp.setMarginStart(dp(8, density));
            envBadge.setLayoutParams(envBadgeLp);
            labelRow.addView(envBadge);

            card.addView(labelRow);

            // Determine if this is a secret key
            boolean isSecret = isSecretKey(envKey);

            // Secrecy is decided from the name alone. "SERVICE_TOKEN" becomes a masked field with
            // an eye button, while "SERVICE_HOST" gets a plain URI keyboard with no eye button.
            LinearLayout inputRow = new LinearLayout(requireContext());
            inputRow.setOrientation(LinearLayout.HORIZONTAL);
            inputRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams irLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            irLp.topMargin = dp(8, density);
            inputRow.setLayoutParams(irLp);

            EditText input = makeInput(envKey, isSecret, density);
            LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            input.setLayoutParams(eLp);
            inputRow.addView(input);

            if (isSecret) {
                ImageButton eye = makeEyeButton(input, density);
                inputRow.addView(eye);
            }

            card.addView(inputRow);
            root.addView(card);

            // Links the env var name to its input, so saveAndTest can read the value under the
            // right key.
            envFields.add(new EnvField(envKey, input));
            addSpacer(root, 8, density);
        }

        // Config fields (missingConfig)
        if (item.missingConfig != null) {
            // Each missing config path becomes either a switch or a text field, depending on
            // isBooleanConfig. For example, "tools.web.enabled" becomes a switch labelled "Tools
            // Web Enabled".
            for (String configPath : item.missingConfig) {
                hasAnyConfig = true;
                LinearLayout card = makeCard(density);

                boolean isBool = isBooleanConfig(configPath);

                if (isBool) {
                    // Boolean: label + toggle in same row
                    LinearLayout toggleRow = new LinearLayout(requireContext());
                    toggleRow.setOrientation(LinearLayout.HORIZONTAL);
                    toggleRow.setGravity(Gravity.CENTER_VERTICAL);

                    TextView label = new TextView(requireContext());
                    label.setText(humanize(configPath));
                    label.setTextSize(14);
                    label.setTextColor(COL_TEXT);
                    LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    label.setLayoutParams(lblLp);
                    toggleRow.addView(label);

                    Switch toggle = new Switch(requireContext());
                    // Toggles start off. saveAndTest always sends a toggle's state, so saving
                    // without touching it sends false for that path.
                    toggle.setChecked(false);
                    toggleRow.addView(toggle);

                    card.addView(toggleRow);
                    configFields.add(new ConfigField(configPath, toggle, true));
                } else {
                    // Non-boolean: label + input
                    TextView label = new TextView(requireContext());
                    label.setText(humanize(configPath));
                    label.setTextSize(14);
                    label.setTextColor(COL_TEXT);
                    card.addView(label);

                    // Non-boolean config fields are masked when their path looks secret, but
                    // unlike env fields they get no eye button.
                    EditText input = makeInput(configPath, isSecretKey(configPath), density);
                    LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    iLp.topMargin = dp(8, density);
                    input.setLayoutParams(iLp);
                    card.addView(input);

                    configFields.add(new ConfigField(configPath, input, false));
                }

                root.addView(card);
                addSpacer(root, 8, density);
            }
        }

        // Stored after all three card kinds have had the chance to set hasAnyConfig.
        hasConfigFields = hasAnyConfig;

        // "No configuration options" message if no config fields
        if (!hasAnyConfig) {
            TextView noConfig = new TextView(requireContext());
            noConfig.setText("No configuration options for this skill");
            noConfig.setTextSize(13);
            noConfig.setTextColor(COL_TEXT_TER);
            noConfig.setPadding(dp(16, density), dp(12, density), dp(16, density), dp(12, density));
            root.addView(noConfig);
        }

        addSpacer(root, 16, density);

        // ─── System Requirements section ────────────────────────────────
        boolean hasSysReqs = (item.missingBins != null && !item.missingBins.isEmpty())
                || (item.missingOs != null && !item.missingOs.isEmpty());

        // The section appears only when at least one binary or OS requirement is missing. An empty
        // list counts the same as null.
        if (hasSysReqs) {
            TextView sysTitle = makeSectionTitle("SYSTEM REQUIREMENTS", density);
            root.addView(sysTitle);

            // Bins
            if (item.missingBins != null) {
                for (String bin : item.missingBins) {
                    LinearLayout binRow = new LinearLayout(requireContext());
                    binRow.setOrientation(LinearLayout.HORIZONTAL);
                    binRow.setGravity(Gravity.CENTER_VERTICAL);
                    GradientDrawable binBg = new GradientDrawable();
                    binBg.setCornerRadius(dp(10, density));
                    binBg.setColor(COL_SURFACE);
                    binRow.setBackground(binBg);
                    binRow.setPadding(dp(14, density), dp(10, density), dp(14, density), dp(10, density));

                    TextView binName = new TextView(requireContext());
                    binName.setText("•  " + bin);
                    binName.setTextSize(14);
                    binName.setTextColor(COL_ORANGE);
                    LinearLayout.LayoutParams binLp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    binName.setLayoutParams(binLp);
                    binRow.addView(binName);

                    TextView installBtn = new TextView(requireContext());
                    installBtn.setText("Install");
                    installBtn.setTextSize(12);
                    installBtn.setTextColor(Color.WHITE);
                    installBtn.setTypeface(null, Typeface.BOLD);
                    installBtn.setPadding(dp(16, density), dp(6, density), dp(16, density), dp(6, density));
                    GradientDrawable btnBg = new GradientDrawable();
                    btnBg.setCornerRadius(dp(6, density));
                    btnBg.setColor(COL_ACCENT);
                    installBtn.setBackground(btnBg);
                    // Each Install button captures its own binary name, so a tap installs that
                    // specific binary.
                    installBtn.setOnClickListener(v -> launchInstall(bin));
                    binRow.addView(installBtn);

                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowLp.bottomMargin = dp(6, density);
                    binRow.setLayoutParams(rowLp);
                    root.addView(binRow);
                }
            }

            // OS requirements
            if (item.missingOs != null && !item.missingOs.isEmpty()) {
                // OS names are joined with commas; ["linux", "darwin"] shows as "Requires OS:
                // linux, darwin" followed by a second line.
                LinearLayout osCard = makeCard(density);
                TextView osInfo = new TextView(requireContext());
                osInfo.setText("Requires OS: " + String.join(", ", item.missingOs)
                        + "\nNot available on this platform");
                osInfo.setTextSize(13);
                osInfo.setTextColor(COL_TEXT_TER);
                osCard.addView(osInfo);
                root.addView(osCard);
            }

            addSpacer(root, 16, density);
        }

        // ─── Save button ────────────────────────────────────────────────
        if (hasAnyConfig) {
            TextView saveBtn = new TextView(requireContext());
            saveBtn.setText("Save Configuration");
            saveBtn.setTextSize(16);
            saveBtn.setTextColor(Color.WHITE);
            saveBtn.setTypeface(null, Typeface.BOLD);
            saveBtn.setGravity(Gravity.CENTER);
            saveBtn.setPadding(0, dp(14, density), 0, dp(14, density));
            GradientDrawable saveBg = new GradientDrawable();
            saveBg.setCornerRadius(dp(12, density));
            saveBg.setColor(COL_ACCENT);
            saveBtn.setBackground(saveBg);
            LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            saveLp.topMargin = dp(4, density);
            saveBtn.setLayoutParams(saveLp);
            saveBtn.setOnClickListener(v -> saveAndTest());
            root.addView(saveBtn);
        }

        // ─── Test button (always visible) ───────────────────────────────
        addSpacer(root, 8, density);

        // Opens the test dialog. When that dialog completes, the skill list is refreshed and the
        // result is shown.
        TextView testBtn = new TextView(requireContext());
        testBtn.setText("Test Skill");
        testBtn.setTextSize(14);
        testBtn.setTextColor(Color.WHITE);
        testBtn.setTypeface(null, Typeface.BOLD);
        testBtn.setGravity(Gravity.CENTER);
        testBtn.setPadding(0, dp(12, density), 0, dp(12, density));
        GradientDrawable testBg = new GradientDrawable();
        testBg.setCornerRadius(dp(12, density));
        testBg.setColor(Color.TRANSPARENT);
        testBg.setStroke(dp(1, density), COL_ACCENT);
        testBtn.setBackground(testBg);
        LinearLayout.LayoutParams testLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        testLp.topMargin = dp(4, density);
        testBtn.setLayoutParams(testLp);
        testBtn.setOnClickListener(v -> launchTest());
        root.addView(testBtn);

        // Test result view (hidden initially)
        testResultView = new TextView(requireContext());
        // Hidden until a refresh succeeds or fails. saveAndTest hides it again before each new
        // save.
        testResultView.setTextSize(14);
        testResultView.setTypeface(null, Typeface.BOLD);
        testResultView.setGravity(Gravity.CENTER);
        testResultView.setPadding(dp(16, density), dp(12, density), dp(16, density), dp(12, density));
        testResultView.setVisibility(View.GONE);
        LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultLp.topMargin = dp(12, density);
        testResultView.setLayoutParams(resultLp);
        root.addView(testResultView);

        addSpacer(root, 16, density);

        // ─── About section ──────────────────────────────────────────────
        String desc = item.description != null ? item.description : (item.source != null ? item.source : "");
        // Description falls back to source and then to "". The whole ABOUT section is skipped when
        // the result is empty.
        if (!desc.isEmpty()) {
            TextView descTitle = makeSectionTitle("ABOUT", density);
            root.addView(descTitle);

            TextView descTv = new TextView(requireContext());
            descTv.setText(desc);
            descTv.setTextSize(13);
            descTv.setTextColor(COL_TEXT_SEC);
            root.addView(descTv);
        }

        // ─── Overlay ────────────────────────────────────────────────────
        overlayFrame = new FrameLayout(requireContext());
        // Starts hidden. showReconnectOverlay and hideReconnectOverlay flip its visibility during
        // save, toggle and poll.
        overlayFrame.setBackgroundColor(0xCC0D0D0F);
        overlayFrame.setVisibility(View.GONE);
        overlayFrame.setClickable(true);

        LinearLayout overlayContent = new LinearLayout(requireContext());
        overlayContent.setOrientation(LinearLayout.VERTICAL);
        overlayContent.setGravity(Gravity.CENTER);
        int overlayPad = dp(32, density);
        overlayContent.setPadding(overlayPad, overlayPad, overlayPad, overlayPad);
        FrameLayout.LayoutParams overlayContentLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlayContent.setLayoutParams(overlayContentLp);

        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(R.mipmap.ic_launcher_round);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(48, density), dp(48, density));
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(iconLp);
        overlayContent.addView(icon);

        addSpacer(overlayContent, 20, density);

        ProgressBar spinner = new ProgressBar(requireContext());
        spinner.setIndeterminate(true);
        // Tints the indeterminate spinner with the accent colour, using SRC_IN so only the
        // drawable's own shape is coloured.
        spinner.getIndeterminateDrawable().setColorFilter(COL_ACCENT, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams spinLp = new LinearLayout.LayoutParams(dp(40, density), dp(40, density));
        spinLp.gravity = Gravity.CENTER_HORIZONTAL;
        spinner.setLayoutParams(spinLp);
        overlayContent.addView(spinner);

        addSpacer(overlayContent, 16, density);

        overlayMessage = new TextView(requireContext());
        // Placeholder text. showReconnectOverlay replaces it each time, and the poll steps then
        // change it to "Reconnecting…" and "Refreshing…".
        overlayMessage.setText("Applying configuration...");
        overlayMessage.setTextSize(15);
        overlayMessage.setTextColor(COL_TEXT_SEC);
        overlayMessage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        overlayMessage.setLayoutParams(msgLp);
        overlayContent.addView(overlayMessage);

        addSpacer(overlayContent, 20, density);

        overlayCancelBtn = new TextView(requireContext());
        overlayCancelBtn.setText("Cancel");
        overlayCancelBtn.setTextSize(14);
        overlayCancelBtn.setTextColor(COL_TEXT_SEC);
        overlayCancelBtn.setGravity(Gravity.CENTER);
        overlayCancelBtn.setPadding(dp(24, density), dp(10, density), dp(24, density), dp(10, density));
        GradientDrawable cancelBg = new GradientDrawable();
        cancelBg.setCornerRadius(dp(8, density));
        cancelBg.setStroke(dp(1, density), COL_TEXT_TER);
        overlayCancelBtn.setBackground(cancelBg);
        // Cancel hides the overlay and clears pollingGateway, so the poll loop stops at its next
        // flag check.
        overlayCancelBtn.setOnClickListener(v -> hideReconnectOverlay());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLp.gravity = Gravity.CENTER_HORIZONTAL;
        overlayCancelBtn.setLayoutParams(cancelLp);
        overlayContent.addView(overlayCancelBtn);

        overlayFrame.addView(overlayContent);
        outerFrame.addView(overlayFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The outer frame, not the scroll view, becomes the content, so the overlay stays above
        // the scrolling content.
        dialog.setContentView(outerFrame);

        // Once the dialog is shown, the material sheet container is found and expanded to full
        // parent height. Skipping the collapsed state means a drag down dismisses the sheet
        // instead of leaving it at peek height. If the container is not found, the default
        // behaviour is kept.
        dialog.setOnShowListener(d -> {
            BottomSheetDialog bsd = (BottomSheetDialog) d;
            View sheet = bsd.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundColor(COL_BG);
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                ViewGroup.LayoutParams lp = sheet.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                sheet.setLayoutParams(lp);
            }
        });

        return dialog;
    }

    /**
     * Chooses one status line by priority: setup needed, then eligible, then disabled, then
     * missing binaries, then other missing items, and finally Active. For example, a skill that
     * needs setup and is also disabled shows "Setup needed".
     */
    private void updateStatusText() {
        // Guards calls made before the status view exists. onCreateDialog creates statusText just
        // before its first call.
        if (statusText == null) return;
        if (item.needsSetup()) {
            statusText.setText("● Setup needed");
            statusText.setTextColor(COL_ORANGE);
        } else if (item.eligible) {
            statusText.setText("● Active");
            statusText.setTextColor(COL_GREEN);
        } else if (item.disabled) {
            statusText.setText("● Disabled");
            statusText.setTextColor(COL_TEXT_TER);
        } else if (item.missingBins != null && !item.missingBins.isEmpty()) {
            // Binary names are joined with commas; ["ffmpeg", "jq"] shows "● Requires: ffmpeg,
            // jq".
            statusText.setText("● Requires: " + String.join(", ", item.missingBins));
            statusText.setTextColor(COL_TEXT_TER);
        } else if (item.missing != null && !item.missing.isEmpty()) {
            statusText.setText("● Missing: " + String.join(", ", item.missing));
            statusText.setTextColor(COL_ORANGE);
        } else {
            statusText.setText("● Active");
            statusText.setTextColor(COL_GREEN);
        }
    }

    /**
     * Toggle the skill enabled state with overlay and poll flow.
     */
    private void toggleSkill(boolean disable) {
        // disable is true when the user turned the switch off. Without a client or skill key, the
        // switch is put back: setChecked(disable) restores the previous state, because the switch
        // shows the inverse of disable.
        ClawdioClient client = getClient();
        if (client == null || item.skillKey == null) {
            Toast.makeText(requireContext(), "Not connected", Toast.LENGTH_SHORT).show();
            switchChanging = true;
            enableSwitch.setChecked(disable);
            switchChanging = false;
            return;
        }

        // The overlay blocks further input until the update, the poll and the refresh finish or
        // fail.
        showReconnectOverlay(disable ? "Disabling skill..." : "Enabling skill...");

        Map<String, Object> updates = new HashMap<>();
        // Sends only the enabled flag, set to the inverse of disable.
        updates.put("enabled", !disable);

        client.updateSkill(item.skillKey, updates, new ClawdioClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The callback may arrive after the fragment has detached. In that case
                // requireContext and the view updates are skipped.
                if (!isAdded()) return;
                overlayMessage.setText("Reconnecting to gateway...");
                // After a successful update the client waits for the gateway to report connected
                // before reading the skill list again.
                pollGatewayAndRefresh();
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                hideReconnectOverlay();
                Toast.makeText(requireContext(), "Update failed: " + error, Toast.LENGTH_LONG).show();
                // Revert the switch
                switchChanging = true;
                // On failure the switch is reverted the same way as when there is no client, with
                // switchChanging set so no second request fires.
                enableSwitch.setChecked(disable);
                switchChanging = false;
            }
        });
    }

    /**
     * Save configuration — show overlay and poll for result.
     */
    private void saveAndTest() {
        // Builds one parameter map from every input and sends it in a single updateSkill call,
        // after which the same poll-and-refresh flow as the toggle follows. Blank text fields are
        // left out of the request.
        ClawdioClient client = getClient();
        if (client == null || item.skillKey == null) {
            Toast.makeText(requireContext(), "Not connected", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> params = new HashMap<>();

        // Primary API key — send as apiKey
        if (primaryKeyInput != null) {
            // A non-blank primary key goes out as apiKey. It is added again under its env var name
            // further down, so the same value is sent in both places.
            String val = primaryKeyInput.getText().toString().trim();
            if (!val.isEmpty()) {
                params.put("apiKey", val);
            }
        }

        // Env vars
        Map<String, String> env = new HashMap<>();
        // The env map is keyed by env var name. For example, typing "abc" into the SERVICE_TOKEN
        // field adds env {"SERVICE_TOKEN": "abc"}.
        for (EnvField ef : envFields) {
            String val = ef.input.getText().toString().trim();
            if (!val.isEmpty()) {
                env.put(ef.key, val);
            }
        }
        // Also send the primary key under its env var name
        if (primaryKeyInput != null && item.primaryEnv != null) {
            String val = primaryKeyInput.getText().toString().trim();
            if (!val.isEmpty()) {
                env.put(item.primaryEnv, val);
            }
        }
        // env is added only when it has at least one value, so a save with only config fields
        // sends no env map.
        if (!env.isEmpty()) {
            params.put("env", env);
        }

        // Config fields
        for (ConfigField cf : configFields) {
            // Config values go at the top level of params, keyed by their path. A toggle always
            // contributes a Boolean, so "tools.web.enabled" → false is sent even when untouched. A
            // text field contributes only when it is non-blank.
            if (cf.isToggle) {
                Switch toggle = (Switch) cf.control;
                params.put(cf.path, toggle.isChecked());
            } else {
                EditText input = (EditText) cf.control;
                String val = input.getText().toString().trim();
                if (!val.isEmpty()) {
                    params.put(cf.path, val);
                }
            }
        }

        // This is reached only when there are no toggles and every text input is blank.
        if (params.isEmpty()) {
            Toast.makeText(requireContext(), "Nothing to save", Toast.LENGTH_SHORT).show();
            return;
        }

        showReconnectOverlay("Applying configuration...");
        // Hides the previous result, so a stale outcome is not shown while the new save runs.
        testResultView.setVisibility(View.GONE);

        client.updateSkill(item.skillKey, params, new ClawdioClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isAdded()) return;
                overlayMessage.setText("Reconnecting to gateway...");
                pollGatewayAndRefresh();
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                hideReconnectOverlay();
                Toast.makeText(requireContext(), "Save failed: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ─── Gateway Polling ─────────────────────────────────────────────

    private void pollGatewayAndRefresh() {
        // Every pollGatewayOnce in this sequence measures elapsed time from this single start, so
        // the 40 s limit covers the whole sequence, not each attempt.
        pollingGateway = true;
        long startTime = System.currentTimeMillis();
        pollGatewayOnce(startTime);
    }

    private void pollGatewayOnce(long startTime) {
        // Stops when polling was cancelled, the sheet was dismissed or the fragment detached. That
        // lets pending delayed polls die quietly.
        if (!pollingGateway || !isAdded()) return;

        long elapsed = System.currentTimeMillis() - startTime;
        // Each check happens at least 1 s after the previous one, so at most about 41 status
        // checks run before the timeout hides the overlay and reports it.
        if (elapsed > 40_000) {
            hideReconnectOverlay();
            Toast.makeText(requireContext(), "Gateway reconnection timed out", Toast.LENGTH_LONG).show();
            return;
        }

        ClawdioClient client = getClient();
        if (client == null) {
            hideReconnectOverlay();
            return;
        }

        // A connected result moves on to the refresh. A not-connected result or an error retries
        // one second later with the same start time.
        client.checkGatewayStatus(new ClawdioClient.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
                // Checked again because cancel or dismiss may have cleared the flag while the
                // status request was in flight.
                if (!pollingGateway || !isAdded()) return;
                if (connected) {
                    overlayMessage.setText("Refreshing skills...");
                    refreshSkillsAndShowResult(client);
                } else {
                    handler.postDelayed(() -> pollGatewayOnce(startTime), 1000);
                }
            }

            @Override
            public void onError(String error) {
                if (!pollingGateway || !isAdded()) return;
                handler.postDelayed(() -> pollGatewayOnce(startTime), 1000);
            }
        });
    }

    /**
     * Fetches the full skill list and picks the entry whose skillKey matches. Polling, install
     * completion and test completion all use it. It hides the overlay and clears pollingGateway in
     * both the success and the error path.
     */
    private void refreshSkillsAndShowResult(ClawdioClient client) {
        client.getSkills(new ClawdioClient.Callback<List<SkillItem>>() {
            @Override
            public void onSuccess(List<SkillItem> skills) {
                if (!isAdded()) return;
                hideReconnectOverlay();

                SkillItem updated = null;
                if (skills != null) {
                    for (SkillItem s : skills) {
                        // A null skillKey never matches, so such a skill always ends in the "Could
                        // not find skill" message.
                        if (item.skillKey != null && item.skillKey.equals(s.skillKey)) {
                            updated = s;
                            break;
                        }
                    }
                }

                if (updated != null) {
                    // Show test result
                    showTestResult(updated);

                    // The sheet takes the fresh item and leaves the list's own as it was loaded,
                    // so the list's reload on dismiss sees the change and rebinds its row.
                    item = updated;

                    // Status text and switch are rebuilt from the fresh item. switchChanging keeps
                    // this programmatic change from sending a new toggle request.
                    updateStatusText();
                    switchChanging = true;
                    enableSwitch.setChecked(!item.disabled);
                    switchChanging = false;
                } else {
                    testResultView.setText("Could not find skill in updated list");
                    testResultView.setTextColor(COL_ORANGE);
                    testResultView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded()) return;
                hideReconnectOverlay();
                testResultView.setText("Refresh failed: " + error);
                testResultView.setTextColor(COL_ORANGE);
                testResultView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Picks the result line by priority: eligible, then disabled, then a list of what is still
     * missing.
     */
    private void showTestResult(SkillItem updated) {
        if (updated.eligible) {
            testResultView.setText("✓ Skill is active!");
            testResultView.setTextColor(COL_GREEN);
        } else if (updated.disabled) {
            testResultView.setText("● Skill is disabled");
            testResultView.setTextColor(COL_TEXT_TER);
        } else {
            // Check what's still missing
            StringBuilder msg = new StringBuilder("⚠ Still needs: ");
            List<String> needs = new ArrayList<>();
            if (updated.missingEnv != null) needs.addAll(updated.missingEnv);
            if (updated.missingConfig != null) needs.addAll(updated.missingConfig);
            if (updated.missingBins != null) needs.addAll(updated.missingBins);
            if (updated.missing != null && needs.isEmpty()) needs.addAll(updated.missing);
            msg.append(String.join(", ", needs));
            testResultView.setText(msg.toString());
            testResultView.setTextColor(COL_ORANGE);
        }
        testResultView.setVisibility(View.VISIBLE);
    }

    // ─── Install / Test dialogs ──────────────────────────────────────

    private void launchInstall(String binary) {
        // Without a client it only shows a toast. Otherwise the install dialog runs, and its
        // completion callback refreshes the list if the sheet is still attached.
        ClawdioClient client = getClient();
        if (client == null) {
            Toast.makeText(requireContext(), "Not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        InstallProgressDialog.show(requireContext(), client, binary, () -> {
            // On complete — refresh skills
            if (isAdded()) {
                ClawdioClient c = getClient();
                if (c != null) {
                    refreshSkillsAndShowResult(c);
                }
            }
        });
    }

    /**
     * The test dialog gets the skill key and the same fallback display name as the header, and
     * refreshes the list on completion if the sheet is still attached.
     */
    private void launchTest() {
        ClawdioClient client = getClient();
        if (client == null) {
            Toast.makeText(requireContext(), "Not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = item.name != null ? item.name : (item.skillKey != null ? item.skillKey : "Skill");
        SkillTestDialog.show(requireContext(), client, item.skillKey, name, () -> {
            // On complete — refresh skills
            if (isAdded()) {
                ClawdioClient c = getClient();
                if (c != null) {
                    refreshSkillsAndShowResult(c);
                }
            }
        });
    }

    // ─── Overlay helpers ─────────────────────────────────────────────

    private void showReconnectOverlay(String message) {
        // overlayFrame is null until onCreateDialog has built the views, so calls made before that
        // do nothing.
        if (overlayFrame != null) {
            overlayMessage.setText(message);
            overlayFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every path that ends a poll sequence passes through here, so clearing the flag here stops
     * any delayed poll still queued on the handler.
     */
    private void hideReconnectOverlay() {
        pollingGateway = false;
        if (overlayFrame != null) {
            overlayFrame.setVisibility(View.GONE);
        }
    }

    // ─── Client helper ───────────────────────────────────────────────

    private ClawdioClient getClient() {
        // The view model is scoped to the activity, so the sheet uses the same client as the chat
        // screen. Any exception, such as requireActivity throwing after the fragment detaches,
        // becomes null, and callers report that as "Not connected".
        try {
            ChatViewModel vm = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
            return vm.getClient();
        } catch (Exception e) {
            return null;
        }
    }

    // ─── View factory helpers ────────────────────────────────────────

    private LinearLayout makeCard(float density) {
        // Rounded panel with 16 dp padding on all sides and a small bottom margin. Successive
        // cards are separated further by addSpacer.
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16, density);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12, density));
        bg.setColor(COL_SURFACE);
        card.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(4, density);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * The hint is the raw key name. A secret name wins over a URL name, so "API_BASE_URL" gets a
     * password field, because isSecretKey matches "api" before isUrlKey is checked.
     */
    private EditText makeInput(String envKey, boolean secret, float density) {
        EditText input = new EditText(requireContext());
        input.setHint(envKey);
        input.setHintTextColor(COL_TEXT_TER);
        input.setTextColor(COL_TEXT);
        input.setTextSize(14);
        input.setSingleLine(true);
        if (secret) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (isUrlKey(envKey)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8, density));
        bg.setColor(COL_SURFACE_EL);
        bg.setStroke(dp(1, density), COL_DIVIDER);
        input.setBackground(bg);
        input.setPadding(dp(12, density), dp(10, density), dp(12, density), dp(10, density));
        return input;
    }

    /**
     * Switches the target between hidden and visible password variations. Only the variation bits,
     * isolated with TYPE_MASK_VARIATION, are compared, so the class bits do not affect the test.
     */
    private ImageButton makeEyeButton(EditText target, float density) {
        ImageButton eye = new ImageButton(requireContext());
        eye.setImageResource(android.R.drawable.ic_menu_view);
        eye.setBackgroundColor(Color.TRANSPARENT);
        eye.setColorFilter(COL_TEXT_SEC);
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(dp(40, density), dp(40, density));
        eLp.setMarginStart(dp(8, density));
        eye.setLayoutParams(eLp);
        eye.setOnClickListener(v -> {
            int curType = target.getInputType();
            if ((curType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                target.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                target.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Moves the cursor back to the end after the type change, so the user keeps typing at
            // the end of the text.
            target.setSelection(target.getText().length());
        });
        return eye;
    }

    private TextView makeSectionTitle(String text, float density) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(COL_TEXT_SEC);
        tv.setTypeface(null, Typeface.BOLD);
        // Slight letter spacing for the all-caps section titles, given in ems.
        tv.setLetterSpacing(0.05f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8, density);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Empty view of fixed height used as vertical spacing between children of a LinearLayout.
     */
    private void addSpacer(LinearLayout parent, int dpH, float density) {
        View spacer = new View(requireContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(dpH, density)));
        parent.addView(spacer);
    }

    /**
     * Rounds to the nearest pixel instead of truncating. For example, 4 dp at density 2.625 gives
     * 10.5 + 0.5 = 11.
     */
    private int dp(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    // ─── Helpers ─────────────────────────────────────────────────────

    static String humanize(String key) {
        // Splits on underscores and dots and skips empty parts, so "a__b" gives two words. A part
        // of at most three characters that is already upper case stays as is; every other part is
        // capitalised. "SERVICE_API_KEY" becomes "Service API KEY", and "tools.web" becomes "Tools
        // Web".
        if (key == null || key.isEmpty()) return "";
        String[] parts = key.split("[_.]");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                if (part.length() <= 3 && part.equals(part.toUpperCase())) {
                    sb.append(part);
                } else {
                    sb.append(Character.toUpperCase(part.charAt(0)));
                    sb.append(part.substring(1).toLowerCase());
                }
            }
        }
        return sb.toString();
    }

    static boolean isSecretKey(String key) {
        // Plain substring match on the lowercased name, so any name containing one of these words
        // is treated as secret. For example, "MAX_TOKENS" matches "token".
        if (key == null) return false;
        String lower = key.toLowerCase();
        return lower.contains("key") || lower.contains("token")
                || lower.contains("secret") || lower.contains("password")
                || lower.contains("api");
    }

    static boolean isUrlKey(String key) {
        // Substring match on the lowercased name. "API_HOST" matches "host" here, but makeInput
        // checks isSecretKey first, and that wins because of "api".
        if (key == null) return false;
        String lower = key.toLowerCase();
        return lower.contains("url") || lower.contains("endpoint")
                || lower.contains("host") || lower.contains("base_url")
                || lower.contains("baseurl");
    }

    static boolean isBooleanConfig(String path) {
        // Substring match on the lowercased path, so any path containing one of these words gets a
        // switch. For example, "channels.allowFrom" matches "allow" and "use_cache" matches
        // "use_".
        if (path == null) return false;
        String lower = path.toLowerCase();
        return lower.contains("enabled") || lower.contains("disabled")
                || lower.contains("allow") || lower.contains("enable")
                || lower.contains("use_");
    }

    // ─── Internal field holders ──────────────────────────────────────

    private static class EnvField {
        /**
         * Pairs an env var name with the input whose trimmed text saveAndTest sends under that
         * name.
         */
        String key;
        EditText input;

        EnvField(String key, EditText input) {
            this.key = key;
            this.input = input;
        }
    }

    /**
     * Pairs a config path with its control. isToggle must match the control's real type, because
     * saveAndTest casts to Switch or EditText based on it.
     */
    private static class ConfigField {
        String path;
        View control; // EditText or Switch
        boolean isToggle;

        ConfigField(String path, View control, boolean isToggle) {
            this.path = path;
            this.control = control;
            this.isToggle = isToggle;
        }
    }
}
