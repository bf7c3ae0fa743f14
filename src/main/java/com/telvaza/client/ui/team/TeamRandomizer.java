/*
 * Fills the unset parts of a team slot with random choices drawn from the species entry that
 * TropiIndex returns for the slot's species id. applyRandomDefaults is the entry point. It builds
 * move, ability, item and nature pools through the allowed* helpers. It then sets level, nature,
 * gender, ability and item only where they are empty, may turn shiny on, rerolls uniform IVs and
 * always replaces the four move entries. Every random choice comes from one shared static Random.
 * Item candidates are turned into namespaced ids and kept only when the registry check in
 * allowedItems accepts them.
 */
package com.telvaza.client.ui.team;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.telvaza.data.TropiIndex;
import com.telvaza.team.data.TeamSlot;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * Client-side randomizer that fills defaults for a team slot from TropiIndex species data.
 * Pools: level-up/TM/tutor/egg moves, abilities, items, natures.
 */
public final class TeamRandomizer {

    /**
     * One unseeded generator is shared by every method here, so results differ from run to run and
     * cannot be replayed.
     */
    private static final Random RNG = new Random();

    private TeamRandomizer() {}

    /**
     * A slot with a null or blank species id is left untouched. Otherwise s.moves must already
     * hold at least four entries, because the move step below writes indexes 0 to 3 with set.
     */
    public static void applyRandomDefaults(TeamSlot s) {
        if (s == null || s.speciesId == null || s.speciesId.isBlank()) return;

        // Pools
        List<String> moves     = new ArrayList<>(allowedMoves(s.speciesId));
        List<String> abilities = new ArrayList<>(allowedAbilities(s.speciesId));
        List<String> items     = new ArrayList<>(allowedItems(s.speciesId));
        List<String> natures   = new ArrayList<>(allowedNatures(s.speciesId));

        // Defaults
        if (s.level <= 0) s.level = 50;

        // IVs: zeroed via reflection when stored as an int array
        try {
            Field ivsF = s.getClass().getDeclaredField("ivs");
            ivsF.setAccessible(true);
            int[] ivs = (int[]) ivsF.get(s);
            if (ivs == null || ivs.length < 6) ivsF.set(s, new int[] {0,0,0,0,0,0});
            else Arrays.fill(ivs, 0);
        } catch (Throwable ignored) {}

        // EVs: 0
        try {
            Field evsF = s.getClass().getDeclaredField("evs");
            evsF.setAccessible(true);
            int[] evs = (int[]) evsF.get(s);
            if (evs == null || evs.length < 6) evsF.set(s, new int[] {0,0,0,0,0,0});
            else Arrays.fill(evs, 0);
        } catch (Throwable ignored) {}

        // Shiny: ~0.39% (1/256)
        if (!s.shiny && RNG.nextInt(256) == 0) s.shiny = true;

        // Nature
        if (s.natureId == null || s.natureId.isBlank()) s.natureId = pick(natures);

        // Gender
        if (s.gender == null || s.gender.isBlank()) s.gender = RNG.nextBoolean() ? "male" : "female";

        // Ability
        if (s.abilityId == null || s.abilityId.isBlank()) {
            String ab = pick(abilities);
            // Ability pool entries may carry an "h:" or "m:" prefix, which is stripped before
            // storing, so "h:levitate" becomes "levitate". A null pick from an empty pool stays
            // null.
            if (ab != null && (ab.startsWith("h:") || ab.startsWith("m:"))) ab = ab.substring(2);
            s.abilityId = ab;
        }

        // Item
        if (s.itemId == null || s.itemId.isBlank()) s.itemId = pick(items);

        // IVs: roll random values when all are 0 or all are 31
        if (s.ivs == null) s.ivs = new TeamSlot.Stats();
        // The slot's Stats object is created first because shouldRollIVs reads its fields
        // directly. Only uniform values are rerolled: {31,31,31,31,31,31} or all zeros are
        // replaced, while {31,0,0,0,0,0} is kept.
        if (shouldRollIVs(s)) rollRandomIVs(s);

        // Moves: pick up to 4 unique
        Collections.shuffle(moves, RNG);
        // Shuffling before the set keeps the random order, and the set drops any repeats. The loop
        // stops as soon as four distinct moves have been collected.
        Set<String> uniq = new LinkedHashSet<>();
        for (String mv : moves) {
            uniq.add(mv);
            if (uniq.size() == 4) break;
        }
        // A pool smaller than four is padded with null, so a pool {tackle, growl} yields [x, y,
        // null, null] in shuffled order. Any moves the slot held before are overwritten.
        List<String> chosen = new ArrayList<>(uniq);
        while (chosen.size() < 4) chosen.add(null);
        for (int j = 0; j < 4; j++) s.moves.set(j, chosen.get(j));

    }

    // ---------- IV randomization ----------

    /** Sets IVs to random values 0..31 (independent per stat). */
    public static void rollRandomIVs(TeamSlot s) {
        if (s.ivs == null) s.ivs = new TeamSlot.Stats();
        s.ivs.hp  = RNG.nextInt(32);
        s.ivs.atk = RNG.nextInt(32);
        s.ivs.def = RNG.nextInt(32);
        s.ivs.spa = RNG.nextInt(32);
        s.ivs.spd = RNG.nextInt(32);
        s.ivs.spe = RNG.nextInt(32);

    }

    /** True if current IVs are all 0 or all 31. */
    private static boolean shouldRollIVs(TeamSlot s) {
        // Reads the six stats in a fixed order. Both checks must scan every value, and a mix of 0
        // and 31 matches neither.
        int[] iv = new int[]{ s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe };
        boolean allZero = Arrays.stream(iv).allMatch(v -> v == 0);
        boolean allMax  = Arrays.stream(iv).allMatch(v -> v == 31);
        return allZero || allMax;
    }

    // ---------- Pools (TropiIndex) ----------

    /** Full pool: moves learned by level-up, TM, tutor or egg. */
    private static List<String> allowedMoves(String speciesId) {
        List<String> ids = new ArrayList<>();
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (js.has("moves")) {
                for (JsonElement el : js.getAsJsonArray("moves")) {
                    if (!el.isJsonPrimitive()) continue;
                    String raw = el.getAsString();
                    // Entries without a colon, or with one at index 0, are skipped. This matters
                    // because an empty tag would otherwise pass the digit test, since allMatch on
                    // an empty stream is true.
                    int c = raw.indexOf(':');
                    if (c <= 0) continue;
                    String tag = raw.substring(0, c).trim().toLowerCase(Locale.ROOT);
                    String moveId = raw.substring(c + 1).trim();
                    // tag: digits -> level-up, "tm","tutor","egg" -> all accepted
                    if (tag.chars().allMatch(Character::isDigit) ||
                            "egg".equals(tag) || "tm".equals(tag) || "tutor".equals(tag)) {
                        // For example, "12:tackle" is accepted through its digit tag and "tm:surf"
                        // through its named tag, while "level:x" is rejected.
                        ids.add(moveId);
                    }
                }
            }
        });
        // Removes duplicates while keeping first-seen order, so a move learned both by level and
        // by TM appears once.
        return new ArrayList<>(new LinkedHashSet<>(ids));
    }

    private static List<String> allowedAbilities(String speciesId) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // "abilities" may be either an array or an object. For an object only the primitive values
        // are collected and the keys are ignored. nz trims each value before it enters the ordered
        // set.
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (!js.has("abilities")) return;
            JsonElement el = js.get("abilities");
            if (el.isJsonArray()) {
                for (JsonElement e : el.getAsJsonArray()) if (e.isJsonPrimitive()) ids.add(nz(e.getAsString()));
            } else if (el.isJsonObject()) {
                for (var e : el.getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) ids.add(nz(e.getValue().getAsString()));
            }
        });
        return new ArrayList<>(ids);
    }

    /** Normalizes item ids and CHECKS registry existence. Returns a list of valid ids like "namespace:name". */
    private static List<String> allowedItems(String speciesId) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            // All three keys are read and merged into one ordered, de-duplicated set.
            String[] keys = {"items","held_items","heldItems"};
            for (String k : keys) {
                if (js.has(k)) {
                    JsonArray arr = js.getAsJsonArray(k);
                    for (JsonElement e : arr) if (e.isJsonPrimitive()) ids.add(nz(e.getAsString()));
                }
            }
        });
        // Each raw id is converted with toItemRL, nulls are dropped, only ids accepted by
        // method_10250 are kept, and the rest are turned back into strings. Input order is
        // preserved throughout.
        return ids.stream()
                .map(TeamRandomizer::toItemRL)
                .filter(Objects::nonNull)
                .filter(rl -> net.minecraft.class_7923.field_41178.method_10250(rl))
                .map(net.minecraft.class_2960::toString)
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
    }

    /**
     * Species-specific natures are used when present. The fixed list below is used only when none
     * are found, or when the species itself is absent.
     */
    private static List<String> allowedNatures(String speciesId) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (js.has("natures")) {
                for (JsonElement e : js.getAsJsonArray("natures"))
                    if (e.isJsonPrimitive()) ids.add(nz(e.getAsString()));
            }
        });
        // fallback: core 25 English natures
        if (ids.isEmpty()) ids.addAll(List.of(
                "hardy","lonely","brave","adamant","naughty",
                "bold","docile","relaxed","impish","lax",
                "timid","hasty","serious","jolly","naive",
                "modest","mild","quiet","bashful","rash",
                "calm","gentle","sassy","careful","quirky"
        ));
        return new ArrayList<>(ids);
    }

    // ---------- Utilities ----------

    private static String pick(List<String> list) {
        // An empty pool yields null, so the slot field it fills stays null.
        if (list == null || list.isEmpty()) return null;
        return list.get(RNG.nextInt(list.size()));
    }

    private static net.minecraft.class_2960 toItemRL(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Normalizes the input, so " Oran Berry " becomes "oran_berry".
        String v = raw.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
        // If value already contains namespace, use it; otherwise default 'cobblemon' then 'minecraft'
        net.minecraft.class_2960 rl;
        if (v.contains(":")) {
            rl = net.minecraft.class_2960.method_12829(v);
        } else {
            // A bare name is first tried under a fixed default namespace.
            rl = net.minecraft.class_2960.method_12829("cobblemon:" + v);
        }
        // A null parse result ends the conversion with null.
        if (rl == null) return null;

        // probe registry — if missing, try minecraft default when no namespace given
        net.minecraft.class_1792 it = net.minecraft.class_7923.field_41178.method_17966(rl).orElse(null);
        // If the lookup under the default namespace finds nothing, the name is moved to the
        // minecraft namespace without checking it again. allowedItems then filters out any result
        // that is still not registered. Ids that already carry a namespace get no such fallback.
        if (it == null && !v.contains(":")) {
            rl = net.minecraft.class_2960.method_60655("minecraft", v);
        }
        return rl;
    }

    private static String normalizeId(String raw) {
        if (raw == null) return null;
        String id = raw.trim().toLowerCase(Locale.ROOT);
        id = id.replace(' ', '_').replace('-', '_');
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        return id;
    }

    private static void setIntArrayField(Object o, String name, int[] val) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, val);
        } catch (Throwable ignored) {}
    }

    /**
     * Maps null to the empty string and trims everything else, so pools never hold null entries.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }
}
