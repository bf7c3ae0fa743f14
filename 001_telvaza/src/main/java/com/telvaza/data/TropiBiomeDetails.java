package com.telvaza.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/** Full info for a biome tag: group name + content list from the resource telvaza:data/biome_details.json. */
public final class TropiBiomeDetails {
    private static Map<String, List<String>> GROUPS = new LinkedHashMap<>();
    private static boolean LOADED = false;

    public static final TropiBiomeDetails INSTANCE = new TropiBiomeDetails();

    private TropiBiomeDetails() {}

    /** Nome del gruppo corrispondente a un tag. */
    public static String displayGroupNameForTag(String rawTag) {
        ensureLoaded();

        String key = canonicalGroupKeyFromTag(rawTag);
        // A null or empty canonical key hands back the raw tag unchanged, which may itself be
        // null.
        if (key == null || key.isEmpty()) return rawTag;

        // Preferisci una chiave dei gruppi che matchi case-insensitive con la canonica
        for (String g : GROUPS.keySet()) {
            // Returns the spelling used in the JSON keys, so it can be used for an exact lookup in
            // GROUPS.
            if (g.equalsIgnoreCase(key)) return g;
        }
        // fallback: usa la canonica
        return key;
    }

    /**
     * Ritorna la lista di linee per un tag.
     * Shape = lista di stringhe: tag (inizia con '#') e/o ID diretti.
     */
    public static List<String> linesForTag(String rawTag) {
        ensureLoaded();
        String group = displayGroupNameForTag(rawTag);
        List<String> arr = GROUPS.get(group);
        // A tag with no matching group gives a one-item list holding only an ellipsis, never null
        // or empty.
        if (arr == null) return List.of("…");
        // Entries starting with '#' sort before direct IDs, and each of the two blocks is sorted
        // alphabetically.
        return arr.stream()
                .sorted(Comparator
                        .comparing((String s) -> s.startsWith("#") ? 0 : 1)  // tag prima
                        .thenComparing(String::toString))
                .collect(Collectors.toList());
    }

    /** Ritorna la mappa gruppo → linee per un tag. */
    public Map<String, List<String>> groupsForTag(String rawTag) {
        ensureLoaded();
        String groupName   = displayGroupNameForTag(rawTag);
        List<String> items = linesForTag(rawTag); // prende il gruppo dal json o fallback
        Map<String, List<String>> out = new LinkedHashMap<>();
        out.put(groupName, items);
        return out;
    }


    // ================= internals =================

    private static void ensureLoaded() {
        // The file is loaded once per run. After any failure, including a missing resource, GROUPS
        // stays empty until the JVM restarts.
        if (LOADED) return;
        try {
            class_2960 rl = class_2960.method_60655("telvaza", "data/biome_details.json");
            Optional<class_3298> res = class_310.method_1551()
                    .method_1478()
                    .method_14486(rl);
            if (res.isPresent()) {
                try (InputStream in = res.get().method_14482();
                     InputStreamReader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Gson g = new Gson();
                    // The value is kept in a LinkedHashMap so the groups keep their order from the
                    // file.
                    GROUPS = g.fromJson(rd, new TypeToken<LinkedHashMap<String,List<String>>>(){}.getType());

                }
            } else {
                GROUPS = new LinkedHashMap<>();
            }
        } catch (Exception e) {
            GROUPS = new LinkedHashMap<>();
        }
        LOADED = true;
    }

    /** Converte un TAG in chiave-gruppo canonica in stile "biome_details.json" (Title-case, '_' -> ' '). */
    private static String canonicalGroupKeyFromTag(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.startsWith("#")) s = s.substring(1);

        int colon = s.indexOf(':');
        // With a namespace, everything up to the colon is dropped. Without one, text before "is_"
        // is cut away, so "foo_is_hot" becomes "is_hot".
        if (colon >= 0) s = s.substring(colon + 1); else {
            int idxIs = s.indexOf("is_");
            if (idxIs >= 0) s = s.substring(idxIs);
        }

        String n = norm(s);
        if (n.equals("overworld")) return "Overworld";
        if (n.equals("nether")) return "Nether";
        // The dimension names are matched before the is_ prefix is stripped, so they map to fixed
        // group names.
        if (n.equals("the_end") || n.equals("end")) return "End";

        // is_* e varianti
        if (n.startsWith("is_")) n = n.substring(3);
        // For example, "#cobblemon:is_tropical_island" gives "tropical_island", which becomes
        // "Tropical Island".
        return titleFromUnderscore(n);
    }

    private static String norm(String s) {
        // NFD followed by removing combining marks strips accents, so "é" becomes "e" before the
        // key is matched.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private static String titleFromUnderscore(String key) {
        if (key == null || key.isEmpty()) return key;
        String[] parts = key.split("_+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    public String localizedTagName(String raw) {
        if (raw == null || raw.isEmpty()) return "";

        // --- 1️⃣ Gestione selettori personalizzati (world:..., map:...)
        if (raw.startsWith("world:") || raw.startsWith("map:")) {
            String worldName = raw.substring(raw.indexOf(':') + 1);
            // Only the first letter is upper-cased and the rest is kept as written. An empty name
            // after the colon makes substring(0, 1) throw.
            return worldName.substring(0, 1).toUpperCase(Locale.ROOT) + worldName.substring(1);
        }

        // --- 2️⃣ Rimozione namespace e prefisso #
        String k = raw.startsWith("#") ? raw.substring(1) : raw;
        int c = k.indexOf(':');
        if (c >= 0) k = k.substring(c + 1);
        if (k.startsWith("is_")) k = k.substring(3);

        // --- 3️⃣ Cerca la traduzione del tag biome
        String key = "telvaza.biome." + k;
        class_2477 lang = class_2477.method_10517();
        if (lang.method_4678(key)) {
            return class_2561.method_43471(key).getString();
        }

        // --- 4️⃣ Fallback “Title Case” dei tag Cobblemon se mancano nella lang
        String[] parts = k.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (!p.isEmpty()) {
                sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
                // The separator is added by index, so empty parts from doubled underscores can
                // leave extra spaces.
                if (i < parts.length - 1) sb.append(' ');
            }
        }
        return sb.toString();
    }

}
