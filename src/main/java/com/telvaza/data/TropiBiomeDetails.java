/*
 * Turns biome and block tag references into readable names and flat lists of IDs by reading tag
 * JSON files directly out of loaded mods. Static methods reduce a tag such as "#c:is_underground"
 * to a display group name, matched against group names loaded once from a bundled JSON resource.
 * The shared INSTANCE walks biome and block tag files recursively, following nested "#" entries
 * with a visited set so cyclic tags end. linesForTag and groupsForTag combine both: the group name
 * picks the label and the recursive resolver supplies the sorted biome IDs. Spawn presets from the
 * cobblemon mod feed their block conditions into the same block resolver.
 */
package com.telvaza.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

/** Returns pretty lines for a biome tag. */
public final class TropiBiomeDetails {
    /**
     * Group names from the bundled JSON, in file order, filled by ensureLoaded. Only its keys are
     * read here, for case-insensitive name matching.
     */
    private static Map<String, List<String>> GROUPS = new LinkedHashMap<>();
    /**
     * Set after the first load attempt whether or not it succeeded, so a failed load is never
     * retried.
     */
    private static boolean LOADED = false;
    /**
     * Shared instance through which the static linesForTag reaches the instance resolver; the
     * private constructor keeps it the only one.
     */
    public static final TropiBiomeDetails INSTANCE = new TropiBiomeDetails();
    private TropiBiomeDetails() {}

    /** Canonical group name for a tag, matched case-insensitively against the loaded groups. */
    public static String displayGroupNameForTag(String rawTag) {
        // Groups must be loaded before the key comparison below, or the loop sees an empty map.
        ensureLoaded();
        String key = canonicalGroupKeyFromTag(rawTag);
        // A tag that reduces to nothing, such as "#", falls back to the raw text unchanged.
        if (key == null || key.isEmpty()) return rawTag;
        // Returns the stored spelling: with a loaded group "Deep dark", "#minecraft:is_deep_dark"
        // gives key "Deep Dark" and returns "Deep dark". Unmatched keys are returned as built.
        for (String g : GROUPS.keySet()) if (g.equalsIgnoreCase(key)) return g;
        return key;
    }

    /** Return actual biome IDs for a tag, sorted; Overworld is skipped. */
    public static List<String> linesForTag(String rawTag) {
        String groupName = displayGroupNameForTag(rawTag);

        // Skip Overworld
        if (groupName.equalsIgnoreCase("Overworld")) {
            // The Overworld group gets only a placeholder line, and no tag resolution is
            // attempted.
            return List.of("…");
        }

        // Ensure tag starts with '#' so TropiBiomeDetails can resolve it
        String tagToResolve = rawTag.startsWith("#") ? rawTag : "#" + rawTag;

        // Resolve using the singleton instance
        java.util.Set<String> biomes = TropiBiomeDetails.INSTANCE.resolveBiomesForTag(tagToResolve);

        // An unresolvable or empty tag also yields the single placeholder, so callers get at least
        // one line.
        if (biomes.isEmpty()) return List.of("…");
        // Natural string order groups IDs by namespace first, e.g. "a:z" before "b:a".
        return biomes.stream().sorted().collect(Collectors.toList());
    }

    /**
     * Returns a set of all Biome IDs associated with the given tag.
     * Handles recursion, mod priority, and visited-set safety to prevent crashes.
     */
    public Set<String> resolveBiomesForTag(String tag) {
        // Only "#"-prefixed references are tags; a plain ID or null gives an empty set.
        if (tag == null || !tag.startsWith("#")) return Collections.emptySet();

        Set<String> result = new HashSet<>();
        // Visited tags are shared across the whole walk, so a cycle such as #a listing #b listing
        // #a stops on the second visit.
        Set<String> processedTags = new HashSet<>();

        resolveTagRecursive(tag, result, processedTags);
        return result;
    }

    private void resolveTagRecursive(String tag, Set<String> result, Set<String> processedTags) {
        if (!tag.startsWith("#") || processedTags.contains(tag)) return;
        processedTags.add(tag);

        try {
            // Parse the tag ID: "#c:is_underground" -> "c:is_underground"
            String tagPath = tag.substring(1);
            class_2960 tagLocation = class_2960.method_12829(tagPath);
            // A null result leaves this tag contributing nothing.
            if (tagLocation == null) return;

            String path = tagLocation.method_12832(); // "is_underground"

            // Check Cobblemon first, then the common namespace, then the tag's own namespace
            List<String> namespacesToTry = List.of(
                    "cobblemon",
                    "c",
                    tagLocation.method_12836()
            );

            // The first namespace whose mod is loaded and whose container holds the file wins;
            // later namespaces are not read, so a cobblemon file hides a same-path file in the
            // tag's own namespace. A tag already in "c" or "cobblemon" is simply tried twice.
            for (String ns : namespacesToTry) {
                Optional<net.fabricmc.loader.api.ModContainer> modContainer = FabricLoader.getInstance().getModContainer(ns);
                if (modContainer.isEmpty()) continue; // Mod not installed

                // Try to find the file
                String filePath = "data/" + ns + "/tags/worldgen/biome/" + path + ".json";

                // The file is searched only inside that one mod's container, at the same relative
                // path for every namespace tried.
                Optional<Path> tagFile = modContainer.get().findPath(filePath);

                if (tagFile.isPresent()) {
                    // We found the tag! Read it and stop looking at other mods for THIS tag path.

                    try (BufferedReader br = Files.newBufferedReader(tagFile.get(), StandardCharsets.UTF_8)) {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(br, JsonObject.class);

                        // A file without a "values" array still ends the search, adding nothing.
                        if (json.has("values") && json.get("values").isJsonArray()) {
                            for (JsonElement el : json.getAsJsonArray("values")) {
                                String value = null;
                                // Entries may be plain strings or objects carrying an "id"; any
                                // other shape is skipped.
                                if (el.isJsonPrimitive()) value = el.getAsString();
                                else if (el.isJsonObject() && el.getAsJsonObject().has("id")) value = el.getAsJsonObject().get("id").getAsString();

                                if (value == null) continue;

                                // Recurse if nested tag
                                if (value.startsWith("#")) {
                                    // Nested tags share result and processedTags; an exception in
                                    // a nested call is caught there, so the remaining entries here
                                    // still load.
                                    resolveTagRecursive(value, result, processedTags);
                                } else {
                                    result.add(value);
                                }
                            }
                        }
                    }
                    return; // Stop processing this tag recursion since we found the primary file
                }
            }

        } catch (Exception e) {
            // Any failure, including a malformed file, is logged, and IDs already added to result
            // stay.
            System.err.println("Error resolving tag " + tag + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Map of a single group -> biomes. */
    public Map<String, List<String>> groupsForTag(String rawTag) {
        ensureLoaded();
        String groupName = displayGroupNameForTag(rawTag);
        // linesForTag derives the same group name, so the map key and the Overworld placeholder
        // decision agree.
        List<String> items = linesForTag(rawTag);
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Single-entry map: the display name mapped to the sorted IDs or the placeholder line.
        out.put(groupName, items);
        return out;
    }

    /* -------- Json Data Loader -------- */

    private static void ensureLoaded() {
        if (LOADED) return;
        try {
            class_2960 rl = net.minecraft.class_2960.method_60655("telvaza", "data/biome_details.json");
            var res = net.minecraft.class_310.method_1551().method_1478().method_14486(rl);
            if (res.isPresent()) {
                try (InputStream in = res.get().method_14482();
                     InputStreamReader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    // The TypeToken keeps the LinkedHashMap type, so group order follows the JSON
                    // object's key order.
                    Type type = new TypeToken<LinkedHashMap<String, List<String>>>(){}.getType();
                    GROUPS = new Gson().fromJson(rd, type);
                }
            } else {
                // A missing resource leaves an empty map, so matching falls through to the
                // computed key.
                GROUPS = new LinkedHashMap<>();
            }
        } catch (Exception ignored) { GROUPS = new LinkedHashMap<>(); }
        LOADED = true;
    }

    /* -------- Helpers -------- */

    private static String canonicalGroupKeyFromTag(String raw) {
        if (raw == null) return null;
        // Trace for "#c:is_underground": drop "#", cut at the colon to "is_underground",
        // normalize, drop "is_", title-case to "Underground".
        String s = raw.trim();
        if (s.startsWith("#")) s = s.substring(1);
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);
        int idxIs = s.indexOf("is_");
        // Without a namespace, text before "is_" is dropped: "forest_is_cold" becomes "is_cold"
        // and finally "Cold".
        if (colon < 0 && idxIs >= 0) s = s.substring(idxIs);

        String n = norm(s);
        // Dimension names are matched before "is_" is removed, so "the_end" gives "End" while
        // "#is_the_end" misses here and becomes "The End".
        if (n.equals("overworld")) return "Overworld";
        if (n.equals("nether"))    return "Nether";
        if (n.equals("the_end") || n.equals("end")) return "End";
        if (n.startsWith("is_")) n = n.substring(3);
        return titleFromUnderscore(n);
    }

    private static String norm(String s) {
        // NFD splits accented letters into base letter plus combining mark, and the marks are
        // removed: "Forêt-Sombre" becomes "foret_sombre".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private static String titleFromUnderscore(String key) {
        if (key == null || key.isEmpty()) return key;
        // Splitting on runs of underscores turns "deep__dark" into "Deep Dark"; empty parts from a
        // leading underscore are skipped and the trailing space is trimmed.
        String[] parts = key.split("_+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (!p.isEmpty())
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.length() > 1 ? p.substring(1) : "").append(' ');
        return sb.toString().trim();
    }

    /* -------- Localization for tag labels -------- */
    public String localizedTagName(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // World and map labels skip tag parsing and only capitalize the first letter after the
        // colon: "world:overworld" gives "Overworld".
        if (raw.startsWith("world:") || raw.startsWith("map:")) {
            String worldName = raw.substring(raw.indexOf(':') + 1);
            return worldName.substring(0, 1).toUpperCase(Locale.ROOT) + worldName.substring(1);
        }

        // Extract simple tag key
        String k = raw.startsWith("#") ? raw.substring(1) : raw;
        int c = k.indexOf(':'); if (c >= 0) k = k.substring(c + 1);
        // The translation key uses the bare path, so "#c:is_cave" looks up "telvaza.biome.cave".
        if (k.startsWith("is_")) k = k.substring(3);

        // Try translation first
        String key = "telvaza.biome." + k;
        net.minecraft.class_2477 lang = net.minecraft.class_2477.method_10517();
        // The translated text is used only when the language has this key.
        if (lang.method_4678(key)) {
            return net.minecraft.class_2561.method_43471(key).getString();
        }

        // Fallback: pretty print
        String[] parts = k.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
            if (i < parts.length - 1) sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Block counterpart of resolveBiomesForTag, with the same "#" requirement and empty-set
     * result.
     */
    public Set<String> resolveBlocksForTag(String tag) {
        if (tag == null || !tag.startsWith("#")) return Collections.emptySet();

        Set<String> result = new HashSet<>();
        Set<String> processedTags = new HashSet<>();

        resolveBlockTagRecursive(tag, result, processedTags);
        return result;
    }

    private void resolveBlockTagRecursive(String tag, Set<String> result, Set<String> processedTags) {
        if (!tag.startsWith("#") || processedTags.contains(tag)) return;
        processedTags.add(tag);

        try {
            String tagPath = tag.substring(1); // Remove #
            class_2960 tagLocation = class_2960.method_12829(tagPath);
            if (tagLocation == null) return;

            String path = tagLocation.method_12832();

            // Priority: Cobblemon > Common > Vanilla > Tag's own namespace
            List<String> namespacesToTry = List.of(
                    "cobblemon",
                    "c",
                    "minecraft",
                    tagLocation.method_12836()
            );

            // Block lookup adds "minecraft" after "c", so its file is preferred over a same-path
            // file in the tag's own namespace.
            for (String ns : namespacesToTry) {
                Optional<net.fabricmc.loader.api.ModContainer> modContainer =
                        FabricLoader.getInstance().getModContainer(ns);

                if (modContainer.isEmpty()) continue;

                // Block tags are read from tags/block instead of tags/worldgen/biome; the
                // first-match rule is the same.
                String filePath = "data/" + ns + "/tags/block/" + path + ".json";
                Optional<Path> tagFile = modContainer.get().findPath(filePath);

                if (tagFile.isPresent()) {
                    try (BufferedReader br = Files.newBufferedReader(tagFile.get(), StandardCharsets.UTF_8)) {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(br, JsonObject.class);

                        if (json.has("values") && json.get("values").isJsonArray()) {
                            for (JsonElement el : json.getAsJsonArray("values")) {
                                String value = null;
                                if (el.isJsonPrimitive()) {
                                    value = el.getAsString();
                                } else if (el.isJsonObject() && el.getAsJsonObject().has("id")) {
                                    value = el.getAsJsonObject().get("id").getAsString();
                                }

                                if (value == null) continue;

                                // Recurse if nested tag
                                if (value.startsWith("#")) {
                                    resolveBlockTagRecursive(value, result, processedTags);
                                } else {
                                    result.add(value);
                                }
                            }
                        }
                    }
                    return; // Found the tag, stop searching other mods
                }
            }
        } catch (Exception e) {
            // Only the message is logged, without a stack trace; IDs gathered before the failure
            // remain.
            System.err.println("Error resolving block tag " + tag + ": " + e.getMessage());
        }
    }

    /**
     * Loads a spawn detail preset JSON from Cobblemon's data folder.
     * @param presetName The name of the preset (e.g., "underground", "sky")
     * @return The preset JSON object, or null if not found
     */
    public JsonObject loadPresetJson(String presetName) {
        // Null or empty names return null without touching the loader.
        if (presetName == null || presetName.isEmpty()) return null;

        try {
            Optional<net.fabricmc.loader.api.ModContainer> cobblemonMod =
                    FabricLoader.getInstance().getModContainer("cobblemon");

            if (cobblemonMod.isEmpty()) {
                return null;
            }

            // Build the path to the preset file
            String filePath = "data/cobblemon/spawn_detail_presets/" + presetName.toLowerCase() + ".json";
            // The name is lowercased with the default locale first, so "Underground" and
            // "underground" read the same file.
            Optional<Path> presetFile = cobblemonMod.get().findPath(filePath);

            if (presetFile.isPresent()) {
                try (BufferedReader br = Files.newBufferedReader(presetFile.get(), StandardCharsets.UTF_8)) {
                    Gson gson = new Gson();
                    return gson.fromJson(br, JsonObject.class);
                }
            }
        } catch (Exception e) {
            // Read or parse failures are logged and fall through to the null return.
            System.err.println("Error loading preset " + presetName + ": " + e.getMessage());
        }
        // Also reached when the file is not in the cobblemon container.
        return null;
    }

    /**
     * Gets all blocks referenced by a preset (resolves all tags recursively).
     * @param presetName The name of the preset
     * @return List of all unique block IDs
     */
    public List<String> getBlocksForPreset(String presetName) {
        JsonObject preset = loadPresetJson(presetName);
        if (preset == null) return Collections.emptyList();

        // The insertion-ordered set drops duplicates across both conditions and both lists,
        // keeping first-seen order; IDs from one tag arrive in HashSet order.
        java.util.Set<String> allBlocks = new java.util.LinkedHashSet<>();

        // Check both condition and anticondition
        for (String condKey : java.util.Arrays.asList("condition", "anticondition")) {
            // Blocks from "anticondition" are merged into the same set as "condition", so the
            // result does not separate required from excluded blocks.
            if (!preset.has(condKey)) continue;

            JsonObject cond = preset.getAsJsonObject(condKey);

            // Only array values are read; entries that are not JSON primitives are ignored.
            for (String blockKey : java.util.Arrays.asList("neededBaseBlocks", "neededNearbyBlocks")) {
                if (!cond.has(blockKey)) continue;

                JsonElement blockEl = cond.get(blockKey);
                if (blockEl.isJsonArray()) {
                    for (JsonElement el : blockEl.getAsJsonArray()) {
                        if (el.isJsonPrimitive()) {
                            String blockRef = el.getAsString();

                            // Resolve tags to actual block IDs
                            if (blockRef.startsWith("#")) {
                                // Each tag gets its own visited set, so a tag reached from two
                                // entries is walked again; the set absorbs the repeated IDs.
                                allBlocks.addAll(resolveBlocksForTag(blockRef));
                            } else {
                                allBlocks.add(blockRef);
                            }
                        }
                    }
                }
            }
        }

        // A found preset gives a new mutable list; a missing one gives the immutable empty list
        // above.
        return new ArrayList<>(allBlocks);
    }
}
