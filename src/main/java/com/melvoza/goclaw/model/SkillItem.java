/*
 * Holds a skill that comes either from a catalogue listing or from runtime state. Both shapes
 * share this class, and any fields a source does not fill stay null, zero or false.
 */
package com.melvoza.goclaw.model;

import java.util.List;

public class SkillItem {
    // Catalogue fields
    public String slug;
    public String name;
    public String summary;
    public String version;
    public List<String> tags;
    public int stars;
    public int downloads;

    // Runtime fields
    public String skillKey;
    public String description;
    public String source;
    public String emoji;
    public String primaryEnv;
    public String apiKey;
    public boolean disabled;
    public boolean eligible;
    public List<String> missing;
    public List<String> missingBins;
    public List<String> missingConfig;
    public List<String> missingEnv;
    public List<String> missingOs;

    public String getDisplayName() {
        if (emoji != null && !emoji.isEmpty()) {
            // With an emoji, the name is used, or the slug when the name is null. Unlike the plain
            // case, this branch has no Unknown fallback.
            return emoji + " " + (name != null ? name : slug);
        }
        return name != null ? name : (slug != null ? slug : "Unknown");
    }

    public boolean isCatalogue() {
        // A non-empty slug is the only sign that an item came from the catalogue.
        return slug != null && !slug.isEmpty();
    }

    public boolean needsSetup() {
        // Only missing environment or config entries count here; missing binaries or OS support do
        // not.
        return (missingEnv != null && !missingEnv.isEmpty())
                || (missingConfig != null && !missingConfig.isEmpty());
    }
}
