/*
 * Holds the skills screen state: installed skills and the catalogue are loaded through
 * ClawdioClient into two separate raw lists. Every change of tab, query, tag or sort reruns
 * applyFilters, which publishes a filtered copy to skills, sorted on the installed tab.
 * rebuildTags publishes tag counts from the whole catalogue, for the catalogue tab only. Catalogue
 * loading chains page requests by cursor, and a search replaces the catalogue list outright; each
 * page callback first checks that its list is still the current one, so a replaced chain stops.
 * All LiveData is written with setValue, so client callbacks must arrive on the main thread.
 */
package com.melvoza.goclaw.ui.skills;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melvoza.goclaw.model.SkillItem;
import com.melvoza.goclaw.net.ClawdioClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SkillsViewModel extends ViewModel {

    /**
     * Filled only by applyFilters, and each value is a new list rather than a raw list, so later
     * appends to the raw lists don't change what observers already hold.
     */
    private final MutableLiveData<List<SkillItem>> skills = new MutableLiveData<>();
    /**
     * Tag pills for the catalogue tab; the installed tab is given an empty list.
     */
    private final MutableLiveData<List<TagCount>> tags = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingInstalled = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> loadingCatalogue = new MutableLiveData<>(false);
    private final Gson gson = new Gson();

    // Separate raw lists so switching tabs is instant
    private List<SkillItem> rawInstalled = new ArrayList<>();
    /**
     * Replaced, never cleared, by loadCatalogue and searchCatalogue; loadCataloguePage compares
     * against this list's identity to tell whether its chain is stale.
     */
    private List<SkillItem> rawCatalogue = new ArrayList<>();

    // Current filter state
    private int currentTab = 0;
    /**
     * Never null: setSearchQuery maps null to the empty string, and applyFilters calls toLowerCase
     * on it.
     */
    private String currentQuery = "";
    /**
     * Empty means no tag filter; applyFilters only applies a tag on the catalogue tab.
     */
    private String currentTag = "";

    /**
     * Sort modes used by applyFilters on the installed tab only; any other value keeps the source
     * order.
     */
    public static final int SORT_ALPHA = 0;
    public static final int SORT_STATUS = 1;

    private int currentSort = SORT_ALPHA;

    /**
     * One tag pill: the tag name and how many catalogue skills list it.
     */
    public static class TagCount {
        public final String name;
        public final int count;
        public TagCount(String name, int count) { this.name = name; this.count = count; }
    }

    public LiveData<List<SkillItem>> getSkills() { return skills; }
    public LiveData<List<TagCount>> getTags() { return tags; }
    public LiveData<Boolean> getLoadingInstalled() { return loadingInstalled; }
    public LiveData<Boolean> getLoadingCatalogue() { return loadingCatalogue; }

    /**
     * Keeps no reference to the client; each load method is passed the client again.
     */
    public void init(ClawdioClient client) {
        // No-op; data loads on demand
    }

    /** Switch between installed (0) and catalogue (1) tabs — instant, no network call. */
    public void setTab(int tab) {
        currentTab = tab;
        // Query and tag are reset so the new tab starts unfiltered, while currentSort survives the
        // switch.
        currentQuery = "";
        currentTag = "";
        applyFilters();
        if (tab == 1) {
            rebuildTags();
        } else {
            tags.setValue(new ArrayList<>());
        }
    }

    public void setSearchQuery(String query) {
        currentQuery = query != null ? query : "";
        applyFilters();
    }

    public void setTagFilter(String tag) {
        // Toggle: clicking active tag deselects it
        currentTag = (tag != null && !tag.equals(currentTag)) ? tag : "";
        applyFilters();
    }

    public String getActiveTag() { return currentTag; }

    /**
     * Size of the raw catalogue, ignoring any query or tag filter.
     */
    public int getCatalogueCount() { return rawCatalogue.size(); }

    public void setSortMode(int mode) { currentSort = mode; applyFilters(); }
    public int getSortMode() { return currentSort; }

    /** Loads the installed skills. */
    public void loadInstalled(ClawdioClient client) {
        loadingInstalled.setValue(true);
        client.getSkills(new ClawdioClient.Callback<List<SkillItem>>() {
            @Override
            public void onSuccess(List<SkillItem> result) {
                // The raw list is replaced even while the catalogue tab is showing, so switching
                // back to tab 0 later shows it without a new fetch.
                rawInstalled = result != null ? result : new ArrayList<>();
                if (currentTab == 0) applyFilters();
                loadingInstalled.setValue(false);
            }
            @Override
            public void onError(String error) {
                // A failed load shows an empty list rather than keeping the previous one.
                rawInstalled = new ArrayList<>();
                if (currentTab == 0) applyFilters();
                loadingInstalled.setValue(false);
            }
        });
    }

    /**
     * Load the full catalogue using cursor-based pagination.
     * Keeps fetching pages until there is no next cursor.
     */
    public void loadCatalogue(ClawdioClient client) {
        // A new list object rather than clear(): a page chain still running holds the old list,
        // fails the identity check and stops, so its pages cannot mix into this load.
        rawCatalogue = new ArrayList<>();
        loadingCatalogue.setValue(true);
        loadCataloguePage(client, null, rawCatalogue);
    }

    /**
     * pages is the list this chain fills. Once a newer load or a search replaces it, the chain
     * ends.
     */
    private void loadCataloguePage(ClawdioClient client, String cursor, List<SkillItem> pages) {
        client.getSkillsCatalogue(cursor, new ClawdioClient.Callback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // Stale chain: rawCatalogue has since been replaced, so this page is dropped and
                // no further page is requested.
                if (pages != rawCatalogue) return;
                if (result != null) {
                    // Pages are appended in arrival order, and each page is requested only after
                    // the previous one succeeds, so that is cursor order.
                    rawCatalogue.addAll(parseCatalogueItems(result));
                }
                // Determine next cursor
                String nextCursor = null;
                if (result != null && result.has("nextCursor")) {
                    JsonElement nc = result.get("nextCursor");
                    // Only a non-empty primitive continues the chain; a missing, JSON null,
                    // non-primitive or empty nextCursor ends loading.
                    if (nc != null && !nc.isJsonNull() && nc.isJsonPrimitive()) {
                        String c = nc.getAsString();
                        if (!c.isEmpty()) nextCursor = c;
                    }
                }
                // Republished after every page, so the catalogue tab fills in step by step while
                // later pages are still loading.
                if (currentTab == 1) {
                    applyFilters();
                    rebuildTags();
                }
                if (nextCursor != null) {
                    // More pages — keep loading
                    loadCataloguePage(client, nextCursor, pages);
                } else {
                    loadingCatalogue.setValue(false);
                }
            }
            @Override
            public void onError(String error) {
                // On error the items already fetched stay visible; only the loading flag is
                // cleared and no retry is made.
                if (pages != rawCatalogue) return;
                if (currentTab == 1) {
                    applyFilters();
                    if (rawCatalogue.isEmpty()) tags.setValue(new ArrayList<>());
                    else rebuildTags();
                }
                loadingCatalogue.setValue(false);
            }
        });
    }

    /** Replaces the catalogue list with the search results for the query. */
    public void searchCatalogue(ClawdioClient client, String query) {
        // Search results are deserialized straight into SkillItem by Gson, not through
        // parseCatalogueItems. They replace the whole catalogue list, which ends a catalogue load
        // still fetching pages, so loadingCatalogue is cleared.
        client.searchSkills(query, new ClawdioClient.Callback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                List<SkillItem> items = new ArrayList<>();
                try {
                    if (result != null && result.has("results")) {
                        JsonElement resEl = result.get("results");
                        if (resEl != null && resEl.isJsonArray()) {
                            for (JsonElement el : resEl.getAsJsonArray()) {
                                // Each element is mapped onto SkillItem by field name; an
                                // exception stops the loop, but the items parsed before it are
                                // kept.
                                if (el == null) continue;
                                SkillItem item = gson.fromJson(el, SkillItem.class);
                                if (item != null) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SkillsVM", "search parse error", e);
                }
                // Assigned even after a parse error, so a bad response shows whatever was parsed,
                // possibly nothing.
                rawCatalogue = items;
                loadingCatalogue.setValue(false);
                if (currentTab == 1) {
                    applyFilters();
                    rebuildTags();
                }
            }
            @Override
            public void onError(String error) {
                // An error empties the catalogue rather than restoring the paged list.
                rawCatalogue = new ArrayList<>();
                loadingCatalogue.setValue(false);
                if (currentTab == 1) {
                    applyFilters();
                    tags.setValue(new ArrayList<>());
                }
            }
        });
    }

    // ── Filtering ──────────────────────────────────────────────────────

    private void applyFilters() {
        List<SkillItem> source = currentTab == 0 ? rawInstalled : rawCatalogue;
        // Locale.ROOT keeps lowercasing independent of the device locale, and trim makes a
        // whitespace-only query count as empty.
        String q = currentQuery.toLowerCase(Locale.ROOT).trim();
        String tag = currentTag;

        List<SkillItem> filtered;
        if (q.isEmpty() && tag.isEmpty()) {
            // No filter active: the source is still copied, so observers never hold the raw list
            // itself.
            filtered = new ArrayList<>(source);
        } else {
            filtered = new ArrayList<>();
            for (SkillItem s : source) {
                // Tag filter
                if (!tag.isEmpty() && currentTab == 1) {
                    // The tag match is exact and case-sensitive, unlike the query match.
                    if (s.tags == null || !s.tags.contains(tag)) continue;
                }
                // Query filter
                if (!q.isEmpty()) {
                    // Fields are joined with spaces, so a query such as "foo bar" can match a name
                    // ending in "foo" followed by a description starting with "bar".
                    String haystack = ((s.name != null ? s.name : "") + " " +
                                       (s.description != null ? s.description : "") + " " +
                                       (s.summary != null ? s.summary : "") + " " +
                                       (s.skillKey != null ? s.skillKey : "") + " " +
                                       (s.slug != null ? s.slug : "") + " " +
                                       (s.source != null ? s.source : "")).toLowerCase(Locale.ROOT);
                    if (!haystack.contains(q)) continue;
                }
                filtered.add(s);
            }
        }

        // Apply sorting for installed tab
        if (currentTab == 0) {
            if (currentSort == SORT_ALPHA) {
                // Null names compare as empty and so come before any named skill.
                filtered.sort((a, b) -> {
                    String na = a.name != null ? a.name : "";
                    String nb = b.name != null ? b.name : "";
                    return na.compareToIgnoreCase(nb);
                });
            } else if (currentSort == SORT_STATUS) {
                // List.sort is stable, so skills with equal priority keep their filtered order;
                // priorities are 0 to 4, so subtracting them cannot overflow.
                filtered.sort((a, b) -> statusPriority(a) - statusPriority(b));
            }
        }

        skills.setValue(filtered);
    }

    /** Returns sort priority: 0 = active (top), lower = better status. */
    private int statusPriority(SkillItem s) {
        // Checks run in order and the first match wins: an eligible skill that needs setup gets 1,
        // and missing bins or disabled only count for a skill that is not eligible.
        if (s.eligible && !s.needsSetup()) return 0; // Active
        if (s.needsSetup()) return 1;                 // Needs setup
        if (s.missingBins != null && !s.missingBins.isEmpty()) return 2; // Missing dependencies
        if (s.disabled) return 3;                     // Disabled
        return 4;                                     // Other
    }

    // Tag counts are always recalculated from the full raw catalogue, not the filtered list,
    // so selecting a tag doesn't remove other tags from the pill row.
    private void rebuildTags() {
        // LinkedHashMap keeps first-seen order, and the stable sort below keeps that order among
        // equal counts: tags a, b, a, c give a=2, then b=1, then c=1.
        Map<String, Integer> tagMap = new LinkedHashMap<>();
        for (SkillItem s : rawCatalogue) {
            if (s.tags != null) {
                for (String t : s.tags) {
                    // A tag listed twice on one skill is counted twice.
                    tagMap.put(t, tagMap.getOrDefault(t, 0) + 1);
                }
            }
        }
        List<TagCount> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : tagMap.entrySet()) {
            result.add(new TagCount(e.getKey(), e.getValue()));
        }
        result.sort((a, b) -> b.count - a.count);
        tags.setValue(result);
    }

    /**
     * Parses a catalogue response page.
     * Each item: { slug, displayName, summary, tags, latestVersion, stats: {stars, downloads} }
     */
    private List<SkillItem> parseCatalogueItems(JsonObject result) {
        List<SkillItem> items = new ArrayList<>();
        try {
            // Whatever was built before an exception is returned, so a bad page yields a partial
            // or empty list and the page chain goes on.
            if (result == null || !result.has("items")) return items;
            JsonElement itemsEl = result.get("items");
            if (itemsEl == null || !itemsEl.isJsonArray()) return items;
            JsonArray arr = itemsEl.getAsJsonArray();
            for (JsonElement el : arr) {
                if (el == null || !el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                SkillItem item = new SkillItem();
                item.slug = getStr(obj, "slug", "");
                // A missing displayName falls back to the slug, so name is never null for
                // catalogue items.
                item.name = getStr(obj, "displayName", item.slug);
                item.summary = getStr(obj, "summary", "");
                item.version = getStr(obj, "latestVersion", "");

                // tags may be an array of names or a JSON object whose keys are the names
                JsonElement tagsEl = obj.get("tags");
                // Any other tags shape leaves item.tags unset, so that skill never matches a tag
                // filter.
                if (tagsEl != null && tagsEl.isJsonArray()) {
                    item.tags = new ArrayList<>();
                    for (JsonElement t : tagsEl.getAsJsonArray()) {
                        if (t != null && t.isJsonPrimitive()) item.tags.add(t.getAsString());
                    }
                } else if (tagsEl != null && tagsEl.isJsonObject()) {
                    item.tags = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> entry : tagsEl.getAsJsonObject().entrySet()) {
                        // In the object form only the keys are used; the values are ignored.
                        item.tags.add(entry.getKey());
                    }
                }

                JsonElement statsEl = obj.get("stats");
                // Without a stats object, stars and downloads are left untouched.
                if (statsEl != null && statsEl.isJsonObject()) {
                    JsonObject stats = statsEl.getAsJsonObject();
                    item.stars = getInt(stats, "stars", 0);
                    item.downloads = getInt(stats, "downloads", 0);
                }

                items.add(item);
            }
        } catch (Exception e) {
            Log.e("SkillsVM", "catalogue parse error", e);
        }
        return items;
    }

    /**
     * Objects, arrays and JSON null give the default; a number primitive is returned in its string
     * form.
     */
    private static String getStr(JsonObject obj, String key, String def) {
        JsonElement el = obj.get(key);
        return (el != null && !el.isJsonNull() && el.isJsonPrimitive()) ? el.getAsString() : def;
    }

    /**
     * A non-numeric string primitive such as "abc" makes getAsInt throw, and the catch in
     * parseCatalogueItems then ends parsing of that page.
     */
    private static int getInt(JsonObject obj, String key, int def) {
        JsonElement el = obj.get(key);
        return (el != null && !el.isJsonNull() && el.isJsonPrimitive()) ? el.getAsInt() : def;
    }
}
