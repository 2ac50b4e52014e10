/*
 * Runs SkillsViewModel against PagedClient, a ClawdioClient subclass whose overrides answer from
 * in-memory data. Every callback fires synchronously or, with hold set, when release is called.
 * Tests set up skills or JSON pages, call a load or search and read getSkills, getTags and the
 * loading flags straight after. Holding lets a test run a page chain one step at a time and
 * interleave a search or a second load with it. The last test checks SkillItem's display name,
 * catalogue and setup rules directly.
 */
package com.melvoza.goclaw.ui.skills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvoza.goclaw.model.SkillItem;
import com.melvoza.goclaw.net.ClawdioClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SkillsViewModel's filters, sorts, tags and paging, and SkillItem's rules. */
@RunWith(RobolectricTestRunner.class)
public class SkillsViewModelTest {

    /** Answers from canned pages, at once or, while hold is set, on release; no page is an error. */
    private static class PagedClient extends ClawdioClient {
        /**
         * Setting this to null makes getSkills fail with HTTP 500.
         */
        List<SkillItem> installed = new ArrayList<>();
        /**
         * Catalogue pages by cursor; a cursor with no page fails with HTTP 500.
         */
        final Map<String, String> pages = new HashMap<>();
        final List<Runnable> held = new ArrayList<>();
        boolean hold;
        /**
         * Raw search answer; null makes the search fail.
         */
        String search;

        PagedClient() {
            super("http://gateway.invalid", "tok");
        }

        @Override
        public void getSkills(Callback<List<SkillItem>> cb) {
            if (installed == null) cb.onError("HTTP 500"); else cb.onSuccess(installed);
        }

        @Override
        public void getSkillsCatalogue(String cursor, Callback<JsonObject> cb) {
            // String.valueOf turns a null cursor into "null", so the first page is stored under
            // that key.
            String page = pages.get(String.valueOf(cursor));
            Runnable answer = () -> {
                if (page == null) cb.onError("HTTP 500");
                else cb.onSuccess(JsonParser.parseString(page).getAsJsonObject());
            };
            if (hold) held.add(answer); else answer.run();
        }

        void release() {
            // Copies before clearing so any request an answer makes, such as for the next page, is
            // held for the next release; each release thus moves a page chain one step.
            List<Runnable> now = new ArrayList<>(held);
            held.clear();
            now.forEach(Runnable::run);
        }

        @Override
        public void searchSkills(String query, Callback<JsonObject> cb) {
            if (search == null) cb.onError("HTTP 500");
            else cb.onSuccess(JsonParser.parseString(search).getAsJsonObject());
        }
    }

    private static SkillItem skill(String name, String description) {
        SkillItem s = new SkillItem();
        s.name = name;
        s.description = description;
        return s;
    }

    private static List<String> names(SkillsViewModel vm) {
        List<String> out = new ArrayList<>();
        for (SkillItem s : vm.getSkills().getValue()) out.add(s.name);
        return out;
    }

    @Test
    public void installedQueryMatchesAcrossFieldsAndSortsByNameOrStatus() {
        SkillItem active = skill("beta", "fetch pages");
        active.eligible = true;
        SkillItem setup = skill("Alpha", null);
        setup.eligible = true;
        setup.missingEnv = Arrays.asList("KEY");
        SkillItem bins = skill("delta", null);
        bins.missingBins = Arrays.asList("ffmpeg");
        SkillItem disabled = skill("Gamma", null);
        disabled.disabled = true;
        SkillItem other = skill(null, null);
        other.source = "Web Tools";
        PagedClient client = new PagedClient();
        client.installed = new ArrayList<>(Arrays.asList(other, disabled, bins, setup, active));
        SkillsViewModel vm = new SkillsViewModel();

        vm.loadInstalled(client);
        // Name order ignores case and puts the nameless skill first: null, Alpha, beta, delta,
        // Gamma.
        assertEquals(Arrays.asList(null, "Alpha", "beta", "delta", "Gamma"), names(vm));
        vm.setSortMode(SkillsViewModel.SORT_STATUS);
        // Status order: active beta, then Alpha needing setup, delta lacking a binary, disabled
        // Gamma, and last the skill with none of these.
        assertEquals(Arrays.asList("beta", "Alpha", "delta", "Gamma", null), names(vm));

        // The query is trimmed and case is ignored; "web" matches only the source field of the
        // nameless skill.
        vm.setSearchQuery("  WEB ");
        assertEquals(Arrays.asList((String) null), names(vm));
        // The words are matched separately: "beta" hits the name and "fetch" the description.
        vm.setSearchQuery("beta fetch");
        assertEquals(Arrays.asList("beta"), names(vm));
        // A blank query filters nothing, so all five return.
        vm.setSearchQuery("   ");
        assertEquals(5, names(vm).size());

        client.installed = null;
        // A failed load empties the list and clears the loading flag.
        vm.loadInstalled(client);
        assertTrue(vm.getSkills().getValue().isEmpty());
        assertFalse(vm.getLoadingInstalled().getValue());
    }

    @Test
    public void cataloguePagesTagsAndTagFilter() {
        PagedClient client = new PagedClient();
        // Tags arrive as an array on skill a and as an object keyed by tag on skill b; both forms
        // are counted.
        client.pages.put("null", "{\"items\":[{\"slug\":\"a\",\"tags\":[\"web\",\"docs\"],"
                + "\"stats\":{\"stars\":3,\"downloads\":7}},{\"slug\":\"b\",\"displayName\":\"B\","
                + "\"tags\":{\"docs\":\"1\"}}],\"nextCursor\":\"2\"}");
        client.pages.put("2", "{\"items\":[{\"slug\":\"c\",\"tags\":[\"docs\"]}],\"nextCursor\":\"\"}");
        SkillsViewModel vm = new SkillsViewModel();
        vm.setTab(1);
        vm.loadCatalogue(client);

        // A skill without a display name shows its slug, and the pages are joined in order.
        assertEquals(Arrays.asList("a", "B", "c"), names(vm));
        assertEquals(3, vm.getSkills().getValue().get(0).stars);
        assertFalse(vm.getLoadingCatalogue().getValue());
        List<SkillsViewModel.TagCount> tags = vm.getTags().getValue();
        assertEquals("docs", tags.get(0).name);
        // docs counts skills a, b and c, so it leads with 3 before web with 1.
        assertEquals(3, tags.get(0).count);
        assertEquals("web", tags.get(1).name);

        vm.setTagFilter("web");
        assertEquals(Arrays.asList("a"), names(vm));
        // Tag counts stay those of the whole catalogue while a filter is on.
        assertEquals(2, vm.getTags().getValue().size());
        // Choosing the active tag again turns the filter off.
        vm.setTagFilter("web");
        assertEquals(3, names(vm).size());

        vm.setTagFilter("web");
        // Leaving the tab and coming back clears the tag filter.
        vm.setTab(0);
        vm.setTab(1);
        assertEquals(3, names(vm).size());

        client.pages.remove("2");
        // The second page now fails; the first page's skills stay and loading ends.
        vm.loadCatalogue(client);
        assertEquals(Arrays.asList("a", "B"), names(vm));
        assertFalse(vm.getLoadingCatalogue().getValue());
    }

    @Test
    public void searchReplacesCatalogueAndAnErrorEmptiesIt() {
        PagedClient client = new PagedClient();
        client.search = "{\"results\":[{\"slug\":\"rss\",\"name\":\"RSS\",\"tags\":[\"news\"]}]}";
        SkillsViewModel vm = new SkillsViewModel();
        vm.setTab(1);
        vm.searchCatalogue(client, "rss");
        assertEquals(Arrays.asList("RSS"), names(vm));
        assertEquals("news", vm.getTags().getValue().get(0).name);

        client.search = null;
        vm.searchCatalogue(client, "rss");
        assertTrue(vm.getSkills().getValue().isEmpty());
        assertTrue(vm.getTags().getValue().isEmpty());
    }

    @Test
    public void aSearchOrANewLoadEndsThePageChainStillRunning() {
        PagedClient client = new PagedClient();
        client.pages.put("null", "{\"items\":[{\"slug\":\"a\"}],\"nextCursor\":\"2\"}");
        client.pages.put("2", "{\"items\":[{\"slug\":\"c\"}]}");
        client.search = "{\"results\":[{\"slug\":\"rss\",\"name\":\"RSS\"}]}";
        client.hold = true;
        SkillsViewModel vm = new SkillsViewModel();
        vm.setTab(1);
        vm.loadCatalogue(client);
        // The first release delivers page one, whose request for page two is now held.
        client.release();
        vm.searchCatalogue(client, "rss");
        // The held page two arrives after the search, yet the search results stay, so the search
        // ended that chain.
        client.release();
        assertEquals(Arrays.asList("RSS"), names(vm));
        assertFalse(vm.getLoadingCatalogue().getValue());

        vm.loadCatalogue(client);
        // Two loads leave two first-page answers held.
        vm.loadCatalogue(client);
        client.release();
        // Both chains have asked for page two, so loading is still on.
        assertTrue(vm.getLoadingCatalogue().getValue());
        client.release();
        // Each page's skill appears once, so the answers of only one chain were applied.
        assertEquals(Arrays.asList("a", "c"), names(vm));
        assertFalse(vm.getLoadingCatalogue().getValue());
    }

    @Test
    public void skillItemRules() {
        SkillItem s = new SkillItem();
        // With no name, slug or emoji the display name is "Unknown".
        assertEquals("Unknown", s.getDisplayName());
        assertFalse(s.isCatalogue());
        s.slug = "";
        // An empty slug does not make a catalogue item.
        assertFalse(s.isCatalogue());
        s.slug = "web";
        assertTrue(s.isCatalogue());
        assertEquals("web", s.getDisplayName());
        s.emoji = "🌐";
        // An emoji goes before the name with one space, and a name takes priority over the slug.
        assertEquals("🌐 web", s.getDisplayName());
        s.name = "Web";
        assertEquals("🌐 Web", s.getDisplayName());

        s.missingBins = Arrays.asList("curl");
        s.missingOs = Arrays.asList("darwin");
        // Missing binaries or OS alone do not count as needing setup; missing config or env does.
        assertFalse(s.needsSetup());
        s.missingConfig = Arrays.asList("browser.enabled");
        assertTrue(s.needsSetup());
        s.missingConfig = new ArrayList<>();
        s.missingEnv = Arrays.asList("KEY");
        assertTrue(s.needsSetup());
    }
}
