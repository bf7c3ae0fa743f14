/*
 * Fills a team slot with random choices drawn from per-species pools read from TropiIndex JSON.
 * applyRandomDefaults builds move, ability, item and nature pools, fills only the fields that are
 * blank, rerolls IVs that look untouched and replaces all four moves. All randomness comes from
 * one shared Random, and nothing runs unless the slot has a species.
 */
package com.telvaza.ui.team;

import com.google.gson.JsonElement;
import com.telvaza.data.TropiIndex;
import com.telvaza.team.data.TeamSlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Random kurulum üretir;
 * move/nature/ability/item havuzlarını TropiIndex JSON'dan okur.
 */
public final class TeamRandomizer {
    private static final Random RNG = new Random();
    private TeamRandomizer() {}

    /** Slot için rastgele tüm varsayılanları uygula (tamamen random). */
    public static void applyRandomDefaults(TeamSlot s) {
        // Without a species there are no pools to draw from, so the slot is returned unchanged.
        if (s == null || s.speciesId == null || s.speciesId.isBlank()) return;

        // Havuzları al
        List<String> moves     = new ArrayList<>(allowedMoves(s.speciesId));
        List<String> abilities = new ArrayList<>(allowedAbilities(s.speciesId));
        List<String> items     = new ArrayList<>(allowedItems(s.speciesId));
        List<String> natures   = new ArrayList<>(allowedNatures(s.speciesId));

        // Level default
        if (s.level <= 0) s.level = 50;

        // EV/IV reset (0), sadece int[] alanlar için
        try { java.lang.reflect.Field f = s.getClass().getDeclaredField("ivs"); f.setAccessible(true);
            Object o = f.get(s);
            if (o instanceof int[] a && a.length>=6) Arrays.fill(a, 0);
            else { f.set(s, new int[6]); }
        } catch (Throwable ignored) {}
        try { java.lang.reflect.Field f = s.getClass().getDeclaredField("evs"); f.setAccessible(true);
            Object o = f.get(s);
            if (o instanceof int[] a && a.length>=6) Arrays.fill(a, 0);
            else { f.set(s, new int[6]); }
        } catch (Throwable ignored) {}

        // Shiny (1/256)
        if (!s.shiny && RNG.nextInt(256) == 0) s.shiny = true;

        // Nature / Ability / Item / Gender
        if (s.natureId   == null || s.natureId.isBlank())   s.natureId   = pick(natures);
        if (s.gender     == null || s.gender.isBlank())     s.gender     = (RNG.nextBoolean() ? "male" : "female");
        if (s.abilityId  == null || s.abilityId.isBlank())
        {
            // A leading h: or m: tag is stripped, so h:levitate is stored as levitate; an empty
            // pool leaves the ability null.
            String ab = pick(abilities);
            if (ab != null && (ab.startsWith("h:") || ab.startsWith("m:"))) ab = ab.substring(2);
            s.abilityId = ab;
        }
        if (s.itemId     == null || s.itemId.isBlank())     s.itemId     = pick(items);

        // IVs
        if (s.ivs == null) s.ivs = new TeamSlot.Stats();
        // Only all-zero or all-31 spreads count as untouched, so a new slot's six 31s are
        // replaced, while 31,31,31,0,31,31 is kept.
        if (shouldRollIVs(s)) {
            rollRandomIVs(s);
        }

        // Moves
        Collections.shuffle(moves, RNG);
        // After the shuffle, the first four distinct ids win; a pool of only a and b gives [a, b],
        // padded below to [a, b, null, null].
        Set<String> uniq = new LinkedHashSet<>();
        for (String mv : moves) { uniq.add(mv); if (uniq.size() == 4) break; }
        List<String> chosen = new ArrayList<>(uniq);
        while (chosen.size() < 4) chosen.add(null);
        // Writes by index, so s.moves must already hold at least four entries, as a new slot does.
        for (int i = 0; i < 4; i++) s.moves.set(i, chosen.get(i));
    }

    /**
     * Each IV is drawn on its own, uniformly from 0 to 31 inclusive, and overwrites the old value.
     */
    public static void rollRandomIVs(TeamSlot s) {
        if (s.ivs == null) s.ivs = new TeamSlot.Stats();
        s.ivs.hp  = RNG.nextInt(32);
        s.ivs.atk = RNG.nextInt(32);
        s.ivs.def = RNG.nextInt(32);
        s.ivs.spa = RNG.nextInt(32);
        s.ivs.spd = RNG.nextInt(32);
        s.ivs.spe = RNG.nextInt(32);
    }

    /** Slot HP/ATK/DEF/SPA/SPD/SPE değerleri ya hep 0 ya hep 31 ise true. */
    private static boolean shouldRollIVs(TeamSlot s) {
        int[] iv = new int[]{ s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe };
        boolean allZero = Arrays.stream(iv).allMatch(v -> v == 0);
        boolean all31   = Arrays.stream(iv).allMatch(v -> v == 31);
        return allZero || all31;
    }


    /* ================= Helper methods (static) ================= */

    private static java.util.List<String> allowedMoves(String speciesId) {
        // Move entries have the form tag:moveId; only tags that are all digits, egg, tm or tutor
        // are kept, so 12:tackle gives tackle, and an entry that starts with a colon is skipped.
        java.util.List<String> ids = new java.util.ArrayList<>();
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (js.has("moves")) {
                for (JsonElement el : js.getAsJsonArray("moves")) {
                    if (!el.isJsonPrimitive()) continue;
                    String raw = el.getAsString();
                    int c = raw.indexOf(':');
                    if (c <= 0) continue;
                    String tag = raw.substring(0, c).trim().toLowerCase(Locale.ROOT);
                    String moveId = raw.substring(c + 1).trim();
                    if (tag.chars().allMatch(Character::isDigit) || "egg".equals(tag) || "tm".equals(tag) || "tutor".equals(tag)) {
                        ids.add(moveId);
                    }
                }
            }
        });
        // Drops duplicates and keeps the order in which ids were first seen.
        return new java.util.ArrayList<>(new java.util.LinkedHashSet<>(ids));
    }


    private static java.util.List<String> allowedAbilities(String speciesId) {
        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();
        // Abilities may be an array or an object whose primitive values are the ids; object keys
        // are ignored, and prefixes such as h: are left for the caller to strip.
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (!js.has("abilities")) return;
            var el = js.get("abilities");
            if (el.isJsonArray()) {
                for (JsonElement e : el.getAsJsonArray()) if (e.isJsonPrimitive()) ids.add(nz(e.getAsString()));
            } else if (el.isJsonObject()) {
                for (var e : el.getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) ids.add(nz(e.getValue().getAsString()));
            }
        });
        return new java.util.ArrayList<>(ids);
    }

    private static java.util.List<String> allowedItems(String speciesId) {
        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();

        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            // All three key spellings are merged into one ordered set; each key that is present
            // must hold an array, or getAsJsonArray throws.
            String[] keys = {"items", "held_items", "heldItems"};
            for (String k : keys) {
                if (js.has(k)) {
                    var arr = js.getAsJsonArray(k);
                    for (JsonElement e : arr) if (e.isJsonPrimitive()) ids.add(nz(e.getAsString()));
                }
            }
        });

        // Each raw name is turned into an identifier by toItemRL, and only those accepted by
        // method_10250 on field_41178 are returned, as namespaced strings.
        return ids.stream()
                .map(TeamRandomizer::toItemRL)
                .filter(java.util.Objects::nonNull)
                .filter(rl -> net.minecraft.class_7923.field_41178.method_10250(rl))
                .map(net.minecraft.class_2960::toString)
                .collect(java.util.stream.Collectors.toCollection(java.util.ArrayList::new));
    }



    private static java.util.List<String> allowedNatures(String speciesId) {
        java.util.LinkedHashSet<String> ids = new java.util.LinkedHashSet<>();
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (js.has("natures")) for (JsonElement e : js.getAsJsonArray("natures")) if (e.isJsonPrimitive()) ids.add(nz(e.getAsString()));
        });
        // When the species lists no natures or is not found, these 25 names are used, so this pool
        // is never empty.
        if (ids.isEmpty()) ids.addAll(java.util.List.of("hardy","lonely","brave","adamant","naughty","bold","docile","relaxed","impish","lax","timid","hasty","serious","jolly","naive","modest","mild","quiet","bashful","rash","calm","gentle","sassy","careful","quirky"));
        return new java.util.ArrayList<>(ids);
    }

    private static String pick(java.util.List<String> list) {
        // An empty pool gives null, so the slot field stays blank and a later call tries again.
        if (list == null || list.isEmpty()) return null;
        return list.get(RNG.nextInt(list.size()));
    }

    private static net.minecraft.class_2960 toItemRL(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Lowercases the name and turns spaces into underscores, so Choice Band becomes
        // choice_band; a name without a colon is first tried under the namespace written below.
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
        net.minecraft.class_2960 rl = v.contains(":")
                ? net.minecraft.class_2960.method_12829(v)
                : net.minecraft.class_2960.method_12829("cobblemon:" + v);
        if (rl == null) return null;
        var item = net.minecraft.class_7923.field_41178.method_17966(rl).orElse(null);
        // If that lookup finds nothing, a bare name falls back to the minecraft namespace; a name
        // with an explicit namespace is returned as parsed, even when it matched no item.
        if (item == null && !v.contains(":")) rl = net.minecraft.class_2960.method_60655("minecraft", v);
        return rl;
    }

    private static String normalizeId(String raw) {
        if (raw == null) return null;
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        return id;
    }

    private static void setIntArrayField(Object o, String name, int[] val) {
        try { var f = o.getClass().getDeclaredField(name); f.setAccessible(true); f.set(o, val); } catch (Throwable ignored) {}
    }

    /**
     * Maps null to an empty string and trims other values, so pools can hold empty ids.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }
}
