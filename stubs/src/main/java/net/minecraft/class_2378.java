// Stand-in for Minecraft's Registry (class_2378): not the real game. Entries are filled on first
// use by a loader (the stand-in registries read them from the game directory), with their tags
// from data/NS/tags/FOLDER/*.json of the mod containers, nested tags resolved.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final String tagFolder;
    private final Function<Set<class_2960>, Map<class_2960, T>> loader;
    private final T defaultValue;
    private Map<class_2960, class_6880<T>> entries;
    private Map<T, class_2960> ids;

    /**
     * Stand-in only. loader gets the ids named by the tag files and gives the registry's values.
     */
    public class_2378(class_5321<? extends class_2378<T>> key, String tagFolder,
                      Function<Set<class_2960>, Map<class_2960, T>> loader, T defaultValue) {
        this.key = key;
        this.tagFolder = tagFolder;
        this.loader = loader;
        this.defaultValue = defaultValue;
    }

    /** Stand-in only: reads the entries again on next use (a new game directory). */
    public synchronized void reload() { entries = null; }

    private synchronized Map<class_2960, class_6880<T>> entries() {
        if (entries != null) return entries;
        Map<class_2960, Set<class_2960>> tagMembers = readTags(tagFolder);
        Set<class_2960> named = new LinkedHashSet<>();
        tagMembers.values().forEach(named::addAll);
        Map<class_2960, T> values = loader.apply(named);
        Map<class_2960, class_6880<T>> map = new LinkedHashMap<>();
        ids = new HashMap<>();
        for (var e : values.entrySet()) {
            Set<class_6862<T>> tags = new HashSet<>();
            tagMembers.forEach((tag, members) -> {
                if (members.contains(e.getKey())) tags.add(class_6862.method_40092(key, tag));
            });
            map.put(e.getKey(), new class_6880<>(class_5321.method_29179(key, e.getKey()), e.getValue(), tags));
            ids.put(e.getValue(), e.getKey());
        }
        entries = map;
        return map;
    }

    /** get(id): the default value (air for items) when absent. */
    public T method_10223(class_2960 id) {
        class_6880<T> e = id == null ? null : entries().get(id);
        return e != null ? e.comp_349() : defaultValue;
    }

    /** getOrEmpty(id) */
    public Optional<T> method_17966(class_2960 id) {
        class_6880<T> e = id == null ? null : entries().get(id);
        return e != null ? Optional.of(e.comp_349()) : Optional.empty();
    }

    /** containsId(id) */
    public boolean method_10250(class_2960 id) { return entries().containsKey(id); }

    /** getId(value) */
    public class_2960 method_10221(T value) {
        // A value not in the registry gives null here even when defaultValue is set; Minecraft's
        // defaulted registries, such as items, give the default id instead.
        entries();
        return ids.get(value);
    }

    /** streamEntries */
    public Stream<class_6880<T>> method_40270() { return new ArrayList<>(entries().values()).stream(); }

    /** Stand-in only: the entry of a value. */
    public class_6880<T> entryOf(T value) { return entries().get(method_10221(value)); }

    @Override public Iterator<T> iterator() {
        List<T> vals = new ArrayList<>();
        entries().values().forEach(e -> vals.add(e.comp_349()));
        return vals.iterator();
    }

    /** Tag id to member ids, read from data/NS/tags/FOLDER of every mod container, nested tags resolved. */
    static Map<class_2960, Set<class_2960>> readTags(String folder) {
        Map<class_2960, List<String>> raw = new LinkedHashMap<>();
        Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
        if (Files.isDirectory(mods)) {
            // Only unpacked folders under mods/ are read, and jar files there are skipped; the
            // game loads tags from every enabled data pack, vanilla included.
            try (Stream<Path> walk = Files.walk(mods)) {
                walk.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                    String rel = mods.relativize(p).toString().replace('\\', '/');
                    String[] parts = rel.split("/", 4); // MODID / data / NS / rest
                    if (parts.length < 4 || !parts[1].equals("data")) return;
                    String prefix = "tags/" + folder + "/";
                    if (!parts[3].startsWith(prefix)) return;
                    String path = parts[3].substring(prefix.length(), parts[3].length() - 5);
                    class_2960 tag = class_2960.method_12829(parts[2] + ":" + path);
                    if (tag == null) return;
                    try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        JsonElement el = JsonParser.parseReader(r);
                        if (!el.isJsonObject() || !el.getAsJsonObject().has("values")) return;
                        List<String> vals = raw.computeIfAbsent(tag, t -> new ArrayList<>());
                        // Values are appended, so files for one tag from several mods merge.
                        // "replace" is never read and an object's "required" flag is ignored,
                        // whereas the game lets replace drop earlier entries and fails a tag whose
                        // required entry is missing.
                        for (JsonElement v : el.getAsJsonObject().getAsJsonArray("values")) {
                            if (v.isJsonPrimitive()) vals.add(v.getAsString());
                            else if (v.isJsonObject() && ((JsonObject) v).has("id")) vals.add(((JsonObject) v).get("id").getAsString());
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
        Map<class_2960, Set<class_2960>> out = new LinkedHashMap<>();
        for (class_2960 tag : raw.keySet()) {
            Set<class_2960> members = new LinkedHashSet<>();
            collect(tag, raw, members, new HashSet<>());
            out.put(tag, members);
        }
        return out;
    }

    private static void collect(class_2960 tag, Map<class_2960, List<String>> raw, Set<class_2960> out, Set<class_2960> seen) {
        if (!seen.add(tag)) return;
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) {
                class_2960 nested = class_2960.method_12829(v.substring(1));
                if (nested != null) collect(nested, raw, out, seen);
            } else {
                class_2960 id = class_2960.method_12829(v);
                if (id != null) out.add(id);
            }
        }
    }
}
