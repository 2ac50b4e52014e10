/*
 * Builds the skills screen as two tabs: installed skills and the catalogue. Both are backed by
 * SkillsViewModel and fed by the ClawdioClient held in the activity-scoped ChatViewModel.
 * onViewCreated wires the views, listeners and LiveData observers, then loads the installed tab if
 * a client exists. The currentTab field is shared state that decides which list loads, whether
 * typing filters locally, whether tag chips appear and which loading flag drives the single
 * loading dialog. Tapping a catalogue item opens a detail dialog built in code with an install
 * button. Tapping an installed item opens a SkillDetailSheet whose dismissal reloads the installed
 * list.
 */
package com.melvoza.goclaw.ui.skills;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.SkillItem;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.ui.chat.ChatViewModel;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Skills tab. Tabs for installed and catalogue skills, search input + clear + sort option,
 * and a tag chip bar for the catalogue.
 * Shows a loading dialog when fetching installed or catalogue skills.
 */
public class SkillsFragment extends Fragment {

    private SkillsViewModel skillsViewModel;
    private ChatViewModel chatViewModel;

    private SkillAdapter adapter;
    private TabLayout tabLayout;
    private EditText searchInput;
    private ImageButton btnClear, btnSort;
    private HorizontalScrollView tagScroll;
    private LinearLayout tagChips;
    /**
     * Position of the selected tab: 0 is installed and 1 is catalogue, matching the order the tabs
     * are added. Several listeners branch on it, so it must be updated before they act.
     */
    private int currentTab = 0;
    /**
     * The one loading dialog on screen, or null. showLoadingDialog replaces it and
     * dismissLoadingDialog clears it.
     */
    private AlertDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skills, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The skills view model is scoped to this fragment, while the chat view model comes from
        // the activity, so the client used here is the one the activity holds.
        skillsViewModel = new ViewModelProvider(this).get(SkillsViewModel.class);
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        RecyclerView recycler = view.findViewById(R.id.recycler_skills);
        tabLayout = view.findViewById(R.id.tab_layout);
        searchInput = view.findViewById(R.id.search_input);
        ImageButton btnSearch = view.findViewById(R.id.btn_search);
        btnClear = view.findViewById(R.id.btn_clear);
        btnSort = view.findViewById(R.id.btn_sort);
        tagScroll = view.findViewById(R.id.tag_scroll);
        tagChips = view.findViewById(R.id.tag_chips);
        TextView emptyText = view.findViewById(R.id.empty_text);

        // Null items are ignored. Catalogue items get the code-built detail dialog, and all other
        // items get the detail sheet.
        adapter = new SkillAdapter(skill -> {
            if (skill == null) return;
            if (skill.isCatalogue()) {
                showCatalogueDetail(skill);
            } else {
                SkillDetailSheet sheet = SkillDetailSheet.newInstance(skill);
                // Reloads installed skills when the sheet closes, so changes made in the sheet
                // appear in the list. Nothing happens if there is no client.
                sheet.setOnDismissListener(() -> {
                    if (chatViewModel.getClient() != null) {
                        skillsViewModel.loadInstalled(chatViewModel.getClient());
                    }
                });
                // Using the child fragment manager ties the sheet to this fragment rather than the
                // activity.
                sheet.show(getChildFragmentManager(), "skill-detail");
            }
        });
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);

        // Tabs
        tabLayout.addTab(tabLayout.newTab().setText("INSTALLED").setIcon(R.drawable.ic_ladder));
        tabLayout.addTab(tabLayout.newTab().setText("CATALOGUE").setIcon(R.drawable.ic_book));
        // The listener is attached after both tabs exist, so the first tab's setup is not run by
        // it. The initial-state block below does that work by hand.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // currentTab is set before the text is cleared because setText fires the watcher,
                // which reads it. On tab 0 clearing also resets the local filter; on tab 1 it only
                // hides the clear button.
                currentTab = tab.getPosition();
                searchInput.setText("");
                searchInput.setHint(currentTab == 0 ? "Filter skills..." : "Search catalogue...");
                btnSort.setVisibility(currentTab == 0 ? View.VISIBLE : View.GONE);
                skillsViewModel.setTab(currentTab);
                loadForTab(currentTab);
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            // Reselecting the current tab reloads it, which acts as a manual refresh.
            @Override public void onTabReselected(TabLayout.Tab tab) { loadForTab(tab.getPosition()); }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // On the installed tab every keystroke filters locally. On the catalogue tab
                // typing does nothing until the search button is pressed.
                btnClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (currentTab == 0) {
                    skillsViewModel.setSearchQuery(s.toString());
                }
            }
        });

        btnSearch.setOnClickListener(v -> {
            // A remote catalogue search needs tab 1, a non-blank trimmed query and a client. Any
            // other case, such as the installed tab or a blank query, falls back to setting a
            // local filter query.
            String q = searchInput.getText().toString().trim();
            if (currentTab == 1 && !q.isEmpty() && chatViewModel.getClient() != null) {
                skillsViewModel.searchCatalogue(chatViewModel.getClient(), q);
            } else {
                skillsViewModel.setSearchQuery(q);
            }
        });
        btnClear.setOnClickListener(v -> {
            // The query is reset explicitly as well, because the watcher only does that on tab 0.
            // On the catalogue tab the full catalogue is then reloaded in place of the search
            // results.
            searchInput.setText("");
            skillsViewModel.setSearchQuery("");
            if (currentTab == 1 && chatViewModel.getClient() != null) {
                skillsViewModel.loadCatalogue(chatViewModel.getClient());
            }
        });

        // Sort toggle: A→Z ↔ by status
        btnSort.setOnClickListener(v -> {
            // Toggles between SORT_ALPHA (A–Z) and SORT_STATUS. Any other mode goes back to SORT_ALPHA.
            int next = skillsViewModel.getSortMode() == SkillsViewModel.SORT_ALPHA
                    ? SkillsViewModel.SORT_STATUS : SkillsViewModel.SORT_ALPHA;
            // The view model is updated first; the tint and the toast use the local next value
            // rather than reading the mode back.
            skillsViewModel.setSortMode(next);
            updateSortButton(next);
            String label = next == SkillsViewModel.SORT_ALPHA ? "Sorted A–Z" : "Sorted by status";
            Toast.makeText(requireContext(), label, Toast.LENGTH_SHORT).show();
        });

        // View-model observers
        skillsViewModel.getSkills().observe(getViewLifecycleOwner(), list -> {
            // The empty-state text shows for both a null list and an empty one.
            adapter.submitList(list);
            emptyText.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        });
        // Chips are rebuilt whenever the tag list changes. buildTagChips itself hides the bar
        // unless the catalogue tab is current.
        skillsViewModel.getTags().observe(getViewLifecycleOwner(), this::buildTagChips);
        // Each loading flag controls the dialog only while its own tab is selected, so a load
        // running for the other tab neither shows nor dismisses it.
        skillsViewModel.getLoadingInstalled().observe(getViewLifecycleOwner(), loading -> {
            if (currentTab == 0) {
                if (loading) {
                    showLoadingDialog("Fetching installed skills…");
                } else {
                    dismissLoadingDialog();
                }
            }
        });
        skillsViewModel.getLoadingCatalogue().observe(getViewLifecycleOwner(), loading -> {
            if (currentTab == 1) {
                if (loading) {
                    showLoadingDialog("Fetching skills catalogue…");
                } else {
                    dismissLoadingDialog();
                }
            }
        });

        // Initial state
        searchInput.setHint("Filter skills...");
        // These lines mirror what onTabSelected would do for tab 0.
        btnSort.setVisibility(View.VISIBLE);
        updateSortButton(skillsViewModel.getSortMode());

        // init runs before the first load. Without a client nothing loads here, and loadForTab
        // also skips until one exists.
        if (chatViewModel.getClient() != null) {
            skillsViewModel.init(chatViewModel.getClient());
            loadForTab(0);
        }
    }

    /**
     * The sort icon is tinted with the accent colour in status mode and the secondary text colour
     * otherwise, so the active mode is visible.
     */
    private void updateSortButton(int mode) {
        int color = mode == SkillsViewModel.SORT_STATUS
                ? ContextCompat.getColor(requireContext(), R.color.accent)
                : ContextCompat.getColor(requireContext(), R.color.text_secondary);
        btnSort.setColorFilter(color);
    }

    private void loadForTab(int tab) {
        // Quietly does nothing when there is no client, so tab switches before a client exists
        // only change the UI.
        if (chatViewModel.getClient() == null) return;
        if (tab == 0) skillsViewModel.loadInstalled(chatViewModel.getClient());
        else skillsViewModel.loadCatalogue(chatViewModel.getClient());
    }

    // ---- Tags ----

    private void buildTagChips(List<SkillsViewModel.TagCount> tags) {
        // All chips are removed first so repeated calls never stack duplicates. The bar is hidden
        // for a null or empty tag list, or whenever the catalogue tab is not current.
        tagChips.removeAllViews();
        if (tags == null || tags.isEmpty() || currentTab != 1) {
            tagScroll.setVisibility(View.GONE);
            return;
        }

        tagScroll.setVisibility(View.VISIBLE);

        // The ALL chip shows the full catalogue count. Each tag chip is marked active when its
        // name exactly matches the view model's active tag.
        int totalItems = skillsViewModel.getCatalogueCount();
        addChip("ALL", totalItems, "".equals(skillsViewModel.getActiveTag()));

        for (SkillsViewModel.TagCount tc : tags) {
            addChip(tc.name, tc.count, tc.name.equals(skillsViewModel.getActiveTag()));
        }
    }

    private void addChip(String tag, int count, boolean active) {
        TextView chip = new TextView(requireContext());
        String label = tag.toUpperCase();
        // A negative count leaves the number off the label. For example, tag "ai" with count 5
        // reads "AI 5", while count -1 reads just "AI".
        if (count >= 0) label += " " + count;
        chip.setText(label);
        chip.setTextSize(12);
        chip.setPadding(24, 8, 24, 8);
        chip.setTextColor(active ? 0xFF000000 : 0xFF888888);
        chip.setBackgroundColor(active ? 0xFF26C6DA : 0xFF252525);
        // A rounded background in the same colours as the active or inactive state, giving the
        // chip a pill shape.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(32);
        bg.setColor(active ? 0xFF26C6DA : 0xFF252525);
        chip.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(12);
        chip.setLayoutParams(lp);

        chip.setOnClickListener(v -> {
            // ALL maps to an empty filter. For any other chip the next line replaces the
            // lowercased value with the tag exactly as listed, so filtering uses the original
            // name.
            String tagValue = "ALL".equals(tag) ? "" : tag.toLowerCase();
            // Use the tag name from the tags list for filtering (matches catalogue items)
            if (!"ALL".equals(tag)) tagValue = tag;
            skillsViewModel.setTagFilter(tagValue);
            // Chips are rebuilt right away so the active highlight moves without waiting for the
            // tag LiveData to change.
            buildTagChips(skillsViewModel.getTags().getValue());
        });

        tagChips.addView(chip);
    }

    // ---- Catalogue Detail Modal ----

    private void showCatalogueDetail(SkillItem skill) {
        // The dialog content is assembled top to bottom: title, optional version, description, a
        // stars and downloads row, optional tags, and the optional package slug.
        if (skill == null) return;
        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(20);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);

        TextView title = new TextView(requireContext());
        title.setText(skill.getDisplayName());
        title.setTextSize(20f);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        content.addView(title);

        if (skill.version != null && !skill.version.isEmpty()) {
            TextView ver = makeLabel("v" + skill.version);
            ver.setTextColor(0xFF26C6DA);
            content.addView(ver);
        }

        // The summary is preferred over the description. If both are null the description block
        // and its spacer are left out.
        String desc = skill.summary != null ? skill.summary :
                skill.description != null ? skill.description : "";
        if (!desc.isEmpty()) {
            addSpacer(content, 12);
            TextView descTv = new TextView(requireContext());
            descTv.setText(desc);
            descTv.setTextSize(14f);
            descTv.setTextColor(0xFFCCCCCC);
            content.addView(descTv);
        }

        addSpacer(content, 16);
        LinearLayout statsRow = new LinearLayout(requireContext());
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView starsTv = makeLabel("★ " + skill.stars + " stars");
        starsTv.setTextColor(0xFFFFD54F);
        statsRow.addView(starsTv);
        addHSpacer(statsRow, 24);
        TextView dlTv = makeLabel("↓ " + skill.downloads + " downloads");
        dlTv.setTextColor(0xFF90CAF9);
        statsRow.addView(dlTv);
        content.addView(statsRow);

        if (skill.tags != null && !skill.tags.isEmpty()) {
            addSpacer(content, 12);
            TextView tagsTv = makeLabel("Tags: " + String.join(", ", skill.tags));
            tagsTv.setTextColor(0xFF26C6DA);
            content.addView(tagsTv);
        }

        if (skill.slug != null && !skill.slug.isEmpty()) {
            addSpacer(content, 8);
            TextView slugTv = makeLabel("Package: " + skill.slug);
            slugTv.setTextColor(0xFF888888);
            slugTv.setTextSize(12f);
            content.addView(slugTv);
        }

        // INSTALL starts installSkill, while CLOSE has no listener and simply dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(),
                android.R.style.Theme_DeviceDefault_Dialog);
        builder.setView(scroll);
        builder.setPositiveButton("INSTALL", (d, w) -> installSkill(skill));
        builder.setNegativeButton("CLOSE", null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The window is sized to the screen after show. For example, on 1080 by 2400 px it becomes
        // 993 by 1080 px.
        Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            window.setLayout(
                    (int) (screenWidth * 0.92),
                    (int) (screenHeight * 0.45));
        }
    }

    private void installSkill(SkillItem skill) {
        ClawdioClient client = chatViewModel.getClient();
        // The install is skipped with no message when there is no client or the skill has no slug,
        // since the slug is what gets sent.
        if (client == null || skill.slug == null) return;
        Toast.makeText(requireContext(), "Installing " + skill.getDisplayName() + "...",
                Toast.LENGTH_SHORT).show();
        client.installSkill(skill.slug, new ClawdioClient.Callback<Void>() {
            @Override public void onSuccess(Void result) {
                // The response may arrive after the fragment is detached, where requireContext
                // would throw, so both callbacks return early unless the fragment is still added.
                if (!isAdded()) return;
                Toast.makeText(requireContext(),
                        skill.getDisplayName() + " installed!", Toast.LENGTH_SHORT).show();
                // After a successful install the installed list is reloaded so the new skill
                // appears there.
                skillsViewModel.loadInstalled(client);
            }
            @Override public void onError(String error) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Install failed: " + error,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---- Helpers ----

    private TextView makeLabel(String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextSize(13f);
        tv.setTextColor(0xFFCCCCCC);
        return tv;
    }

    /**
     * A full-width blank view whose height is given in dp, used as vertical spacing inside the
     * detail dialog.
     */
    private void addSpacer(LinearLayout parent, int dpHeight) {
        android.view.View spacer = new android.view.View(requireContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(dpHeight)));
        parent.addView(spacer);
    }

    private void addHSpacer(LinearLayout parent, int dpWidth) {
        android.view.View spacer = new android.view.View(requireContext());
        // A blank view that is dpWidth wide and 1 px tall, used as horizontal spacing in the stats
        // row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(dpWidth), 1));
        parent.addView(spacer);
    }

    // ---- Loading Dialog ----

    private void showLoadingDialog(String message) {
        // Any earlier dialog is closed first so only one exists at a time. The method stops if the
        // fragment is no longer added, because requireContext would fail.
        dismissLoadingDialog();
        if (!isAdded()) return;
        float density = getResources().getDisplayMetrics().density;
        // Sizes are converted from dp with the screen density. At density 2.75, for example, the
        // padding is 66 px and the spinner is 110 px.
        int pad = (int) (24 * density);
        int spinnerSize = (int) (40 * density);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF1A1A1F);

        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(R.mipmap.ic_launcher_round);
        int iconSize = (int) (48 * density);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        icon.setLayoutParams(iconLp);
        root.addView(icon);

        android.view.View spacer = new android.view.View(requireContext());
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (24 * density)));
        root.addView(spacer);

        ProgressBar spinner = new ProgressBar(requireContext());
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable().setColorFilter(
                0xFFC83232, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams spinLp = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
        spinner.setLayoutParams(spinLp);
        root.addView(spinner);

        TextView msg = new TextView(requireContext());
        msg.setText(message);
        msg.setTextSize(15f);
        msg.setTextColor(0xFFB0B0B8);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = (int) (20 * density);
        msgLp.bottomMargin = (int) (8 * density);
        msg.setLayoutParams(msgLp);
        root.addView(msg);

        // The dialog can be closed with back or an outside touch. The field still refers to it
        // afterwards, which is why dismissLoadingDialog checks isShowing.
        loadingDialog = new AlertDialog.Builder(requireContext(),
                android.R.style.Theme_DeviceDefault_Dialog)
                .setView(root)
                .setCancelable(true)
                .create();
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();

        Window window = loadingDialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the root layout's dark colour as the only
            // visible background.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // 70% of screen width, content height
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // The width is 70% of the screen, e.g. 1080 px wide gives 756 px.
            window.setLayout((int) (screenWidth * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void dismissLoadingDialog() {
        // dismiss is called only on a dialog that is still showing, and the field is cleared
        // either way so the next show starts fresh.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    @Override
    public void onDestroyView() {
        // The loading dialog is closed with the view so it does not outlive the screen it belongs
        // to.
        dismissLoadingDialog();
        super.onDestroyView();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 20 dp at density
        // 2.625 gives 52.5 + 0.5, which is 53 px.
        return (int) (dp * density + 0.5f);
    }
}
