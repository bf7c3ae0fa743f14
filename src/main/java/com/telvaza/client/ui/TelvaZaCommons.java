/*
 * Shared client UI toolkit: texture ids and layout metrics, text helpers that turn Cobblemon
 * species, item, move, ability and type ids into translated display strings with readable
 * fallbacks, drawing routines for stretchable chips and type tags, and several textured button
 * widgets. Evolution and drop lines are parsed as loose whitespace- or comma-separated text, and
 * ids are recognised through the species or item registries. ClientStore keeps favorites, a capped
 * view history and counter overlay settings in one JSON file. AutoCompleteHelper snapshots the
 * registered species ids once and ranks them against a search query for a short suggestion list.
 */
package com.telvaza.client.ui;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import net.minecraft.class_7923;

/**
 * Constantes, helpers et widgets partagés de l'interface TelvaZa.
 * <p>
 * Centraliser ces éléments permet de garder le comportement et le style cohérents
 * (boutons texturés, hover/press, chips, recherche avec suggestions, etc.).
 */
public class TelvaZaCommons {

    /** Textures de fond. */
    public static final class_2960 TEX_MAIN_HOME = rl("main/mainbg");
    /**
     * Every texture constant goes through rl, so a name such as main/detailbg resolves to
     * textures/gui/main/detailbg.png in the telvaza namespace.
     */
    public static final class_2960 TEX_MAIN_DETAIL = rl("main/detailbg");
    public static final class_2960 TEX_MAIN_CLEAR = rl("main/clearbg");
    public static final class_2960 TEX_MAIN_SPLIT = rl("main/splitbg");

    public static final class_2960 TEX_MAIN = rl("main/bg");
    public static final class_2960 TEX_SIDE = rl("main/side_panel");

    // Cadres (rounded) et chips
    public static final class_2960 TEX_HEAD = rl("section_header");
    public static final class_2960 TEX_CARD = rl("section_card");
    public static final class_2960 TEX_CHIP = rl("tag_chip");

    // Flèches & boutons
    public static final class_2960 TEX_ARROW_L = rl("arrow_left");
    public static final class_2960 TEX_ARROW_L_H = rl("arrow_left_hover");
    public static final class_2960 TEX_ARROW_L_P = rl("arrow_left_pressed");

    public static final class_2960 TEX_ARROW_R = rl("arrow_right");
    public static final class_2960 TEX_ARROW_R_H = rl("arrow_right_hover");
    public static final class_2960 TEX_ARROW_R_P = rl("arrow_right_pressed");

    // Favoris
    public static final class_2960 TEX_STAR_EMPTY = rl("star_empty");
    public static final class_2960 TEX_STAR_HOVER = rl("star_hover");
    public static final class_2960 TEX_STAR_FILLED = rl("star_filled");

    // Shiny (bouton multi-état)
    public static final class_2960 TEX_SHINY = rl("shiny");
    public static final class_2960 TEX_SHINY_H = rl("shiny_hover");
    public static final class_2960 TEX_SHINY_P = rl("shiny_pressed");

    // Bouton texturé (normal/hover/pressed) utilisé via TexturedTextButton
    public static final class_2960 TEX_BTN_CHECK = rl("btn_check");
    public static final class_2960 TEX_BTN_CHECK_H = rl("btn_check_hover");
    public static final class_2960 TEX_BTN_CHECK_P = rl("btn_check_pressed");

    // Tailles / métriques
    public static final int CHIP_TEX_W = 160, CHIP_TEX_H = 28, CHIP_OUT_H = 20, CHIP_CORNER = 10;
    public static final int CHIP_TEXT_PAD_X = 8, CHIP_GAP_X = 6, CHIP_GAP_Y = 2;
    /**
     * Type tag art is 80×28 and is sliced by blitTypeTag with the same 10-pixel corner.
     * drawTypeChips leaves TAG_TEXT_PAD_R pixels after the label and TYPE_TAG_GAP_X pixels between
     * tags.
     */
    public static final int TAG_SRC_W = 80, TAG_SRC_H = 28, TAG_CORNER = 10, TAG_TEXT_PAD_R = 8;
    public static final int TYPE_TAG_GAP_X = 6;

    /**
     * ArrowButton maps the full 84×84 source onto its own width and height, so a 16×48 button
     * stretches the square art unevenly.
     */
    public static final int ARROW_DRAW_W = 16;
    public static final int ARROW_DRAW_H = 48;
    public static final int ARROW_TEX_W = 84, ARROW_TEX_H = 84;

    /**
     * TexturedTextButton maps the whole 92×20 source onto its own bounds, so a button of any other
     * size stretches the art.
     */
    public static final int BTN_CHECK_TEX_W = 92, BTN_CHECK_TEX_H = 20;

    // Marqueurs de wrapping de texte
    public static final String WRAP_MARK = "\u2b91 ";
    /**
     * U+00A0 non-breaking space, for joining words that a wrapping routine should keep on one
     * line.
     */
    public static final String NBSP = "\u00A0";

    // Tags de types (clé -> PNG 80×28)
    public static final Map<String, class_2960> TYPE_TAGS;

    static {
        // Built first in a mutable scratch map and then copied entry by entry into the
        // unmodifiable map below. The keys are the lower-case English type names that typeKey
        // produces.
        Map<String, class_2960> m = new HashMap<>();
        m.put("normal", rl("tag_normal"));
        m.put("fire", rl("tag_fire"));
        m.put("water", rl("tag_water"));
        m.put("grass", rl("tag_grass"));
        m.put("electric", rl("tag_electric"));
        m.put("ice", rl("tag_ice"));
        m.put("fighting", rl("tag_fighting"));
        m.put("poison", rl("tag_poison"));
        m.put("ground", rl("tag_ground"));
        m.put("flying", rl("tag_flying"));
        m.put("psychic", rl("tag_psychic"));
        m.put("bug", rl("tag_bug"));
        m.put("rock", rl("tag_rock"));
        m.put("ghost", rl("tag_ghost"));
        m.put("dragon", rl("tag_dragon"));
        m.put("dark", rl("tag_dark"));
        m.put("steel", rl("tag_steel"));
        m.put("fairy", rl("tag_fairy"));
        // Map.ofEntries rejects null values, so every key read back from the scratch map must have
        // been put there above. Adding a type therefore means adding it in both places.
        TYPE_TAGS = Map.ofEntries(
                Map.entry("normal", m.get("normal")),
                Map.entry("fire", m.get("fire")),
                Map.entry("water", m.get("water")),
                Map.entry("grass", m.get("grass")),
                Map.entry("electric", m.get("electric")),
                Map.entry("ice", m.get("ice")),
                Map.entry("fighting", m.get("fighting")),
                Map.entry("poison", m.get("poison")),
                Map.entry("ground", m.get("ground")),
                Map.entry("flying", m.get("flying")),
                Map.entry("psychic", m.get("psychic")),
                Map.entry("bug", m.get("bug")),
                Map.entry("rock", m.get("rock")),
                Map.entry("ghost", m.get("ghost")),
                Map.entry("dragon", m.get("dragon")),
                Map.entry("dark", m.get("dark")),
                Map.entry("steel", m.get("steel")),
                Map.entry("fairy", m.get("fairy"))
        );
    }

    /**
     * Maps French and English type names to the English key used by TYPE_TAGS. The map is public
     * and mutable. typeKey removes é, è and ê before the lookup, which is why unaccented spellings
     * such as tenebres, fee and electrik are listed.
     */
    public static final Map<String, String> TYPE_ALIASES = new HashMap<>();
    static {
        TYPE_ALIASES.put("plante", "grass");
        TYPE_ALIASES.put("poison", "poison");
        TYPE_ALIASES.put("feu", "fire");
        TYPE_ALIASES.put("eau", "water");
        TYPE_ALIASES.put("electrik", "electric");
        TYPE_ALIASES.put("électrik", "electric");
        TYPE_ALIASES.put("glace", "ice");
        TYPE_ALIASES.put("combat", "fighting");
        TYPE_ALIASES.put("sol", "ground");
        TYPE_ALIASES.put("vol", "flying");
        TYPE_ALIASES.put("psy", "psychic");
        TYPE_ALIASES.put("insecte", "bug");
        TYPE_ALIASES.put("roche", "rock");
        TYPE_ALIASES.put("spectre", "ghost");
        TYPE_ALIASES.put("dragon", "dragon");
        TYPE_ALIASES.put("ténèbres", "dark");
        TYPE_ALIASES.put("tenebres", "dark");
        TYPE_ALIASES.put("acier", "steel");
        TYPE_ALIASES.put("fée", "fairy");
        TYPE_ALIASES.put("fee", "fairy");
        TYPE_ALIASES.put("normal", "normal");
        TYPE_ALIASES.put("grass", "grass");
        TYPE_ALIASES.put("fire", "fire");
        TYPE_ALIASES.put("water", "water");
        TYPE_ALIASES.put("electric", "electric");
        TYPE_ALIASES.put("ice", "ice");
        TYPE_ALIASES.put("fighting", "fighting");
        TYPE_ALIASES.put("ground", "ground");
        TYPE_ALIASES.put("flying", "flying");
        TYPE_ALIASES.put("psychic", "psychic");
        TYPE_ALIASES.put("bug", "bug");
        TYPE_ALIASES.put("rock", "rock");
        TYPE_ALIASES.put("ghost", "ghost");
        TYPE_ALIASES.put("dark", "dark");
        TYPE_ALIASES.put("steel", "steel");
        TYPE_ALIASES.put("fairy", "fairy");
    }

    /**
     * Builds a texture identifier in the "telvaza" namespace; "arrow_left" becomes path
     * "textures/gui/arrow_left.png".
     */
    public static class_2960 rl(String name) {
        return class_2960.method_60655("telvaza", "textures/gui/" + name + ".png");
    }

    /**
     * Resolves a translation key against the active language, fills the pattern's placeholders
     * with args, and returns the flat string.
     */
    public static String tr(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }

    /**
     * Clamps v into lo..hi. Because max is applied last, the result is lo whenever lo is greater
     * than hi. Example: clamp(12, 0, 10) gives 10.
     */
    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(v, hi));
    }

    /** Force un rendu "net" (sans blur ni mipmap) pour les PNG pixel-perfect. */
    public static void noBlurNoMipmap(class_2960 rl) {
        // The id goes to the texture manager before the texture object is fetched. The null check
        // skips the filter change if no object comes back; otherwise blur and mipmap are both
        // switched off.
        class_1060 tm = class_310.method_1551().method_1531();
        tm.method_22813(rl);
        class_1044 tex = tm.method_4619(rl);
        if (tex != null) tex.method_4527(false, false);
    }

    /** Toutes les méthodes "translate..." sont regroupées ici par cohérence. */
    public static String translateSpeciesId(String id) {
        // A bare id gets the cobblemon namespace, so bulbasaur is looked up as
        // cobblemon:bulbasaur. Any failure, whether the id does not parse or the species is
        // unknown, returns the input unchanged. replaceLeadingSpeciesIdWithName relies on that to
        // detect that nothing was translated.
        class_2960 rl = id.contains(":")
                ? class_2960.method_12829(id)
                : class_2960.method_12829("cobblemon:" + id);
        if (rl == null) return id;

        Species sp = PokemonSpecies.INSTANCE.getByIdentifier(rl);
        if (sp == null) return id;

        return sp.getTranslatedName().getString();
    }

    /**
     * The id must parse. An id that is not in the item registry comes back unchanged rather than
     * as an empty name.
     */
    public static String translateItemId(String id) {
        class_2960 rl = class_2960.method_12829(id);
        if (rl == null) return id;
        Optional<class_1792> opt = class_7923.field_41178.method_17966(rl);
        if (opt.isEmpty()) return id;
        return opt.get().method_7848().getString();
    }

    /**
     * Fallback chain for move names. Null or blank gives an empty string. Otherwise three
     * translation key shapes are tried in order, and the first one the current language defines
     * wins.
     */
    public static String translateMoveId(String raw) {
        if (raw == null || raw.isBlank()) return "";
        // Normalises before building keys, so Dragon Claw becomes dragon_claw. Display-style names
        // and registry-style ids therefore reach the same key.
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        class_2477 lang = class_2477.method_10517();
        String[] keys = new String[]{
                "move.cobblemon." + id,
                "cobblemon.move." + id,
                "move.cobblemon." + id + ".name",
        };
        for (String k : keys) {
            if (lang.method_4678(k)) {
                return class_2561.method_43471(k).getString();
            }
        }
        // No key matched, so the id is title-cased word by word. Empty pieces from doubled
        // underscores are dropped. Example: thunder_punch becomes Thunder Punch.
        return Arrays.stream(id.split("_"))
                .filter(s -> !s.isEmpty())
                .map(s -> s.substring(0,1).toUpperCase(Locale.ROOT) + s.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Same chain as translateMoveId but with ability key prefixes. An untranslated overgrow falls
     * back to Overgrow.
     */
    public static String translateAbilityId(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        class_2477 lang = class_2477.method_10517();
        String[] keys = new String[]{
                "ability.cobblemon." + id,
                "cobblemon.ability." + id,
                "ability.cobblemon." + id + ".name",
        };
        for (String k : keys) {
            if (lang.method_4678(k)) {
                return class_2561.method_43471(k).getString();
            }
        }
        return Arrays.stream(id.split("_"))
                .filter(s -> !s.isEmpty())
                .map(s -> s.substring(0,1).toUpperCase(Locale.ROOT) + s.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Tries description keys with both .desc and .description suffixes, under both prefix orders.
     * Unlike the name lookups there is no readable fallback: an undefined description yields an
     * empty string, so callers can test for emptiness.
     */
    public static String translateAbilityDesc(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        class_2477 lang = class_2477.method_10517();

        String[] keys = new String[]{
                "ability.cobblemon." + id + ".desc",
                "ability.cobblemon." + id + ".description",
                "cobblemon.ability." + id + ".desc",
                "cobblemon.ability." + id + ".description",
        };
        for (String k : keys) {
            if (lang.method_4678(k)) {
                return class_2561.method_43471(k).getString();
            }
        }
        return "";
    }

    public static String translateTypePath(String raw) {
        String s = raw == null ? "" : raw;
        // Accepts a full translation key, a namespaced id or a bare path. type.cobblemon.fire and
        // cobblemon:fire both reduce to fire before the key lookups. Null is treated as empty.
        if (s.startsWith("type.cobblemon.")) s = s.substring("type.cobblemon.".length());
        int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(colon + 1);

        String[] keys = new String[]{
                "type.cobblemon." + s,
                "cobblemon.type." + s,
                "type.cobblemon." + s + ".name"
        };
        class_2477 lang = class_2477.method_10517();
        for (String k : keys) {
            if (lang.method_4678(k)) {
                return class_2561.method_43471(k).getString();
            }
        }
        // The fallback capitalises only the first letter, so water becomes Water. An empty input
        // skips this and returns the empty string.
        if (!s.isEmpty())
            return s.substring(0,1).toUpperCase(Locale.ROOT) + s.substring(1);
        return s;
    }

    public static String replaceItemIdsWithNames(String line) {
        // Splits on whitespace and rejoins with single spaces, so runs of spaces or tabs collapse.
        // Each token is checked with its commas and semicolons removed. If it names a registered
        // item, the whole token, punctuation included, is replaced by the item's display name.
        // Example: 'drop minecraft:apple,' becomes 'drop' followed by the apple's name without the
        // comma.
        String[] toks = line.split("\\s+");
        for (int i = 0; i < toks.length; i++) {
            String clean = toks[i].replace(",", "").replace(";", "");
            class_2960 rl = class_2960.method_12829(clean);
            if (rl != null && class_7923.field_41178.method_10250(rl)) {
                toks[i] = translateItemId(clean);
            }
        }
        return String.join(" ", toks);
    }

    /**
     * Takes the first word of an evolution line such as '- ivysaur (level, 16)', after dropping an
     * optional leading dash and space.
     */
    public static String extractLeadingSpeciesId(String evoLine) {
        String s = evoLine.trim();
        if (s.startsWith("- ")) s = s.substring(2).trim();
        int cut = s.indexOf(' ');
        int par = s.indexOf('(');
        // The id ends at whichever comes first, the first space or the first parenthesis. If only
        // one is present, max picks it because the other is -1. If neither is present, end is -1
        // and the check below takes the whole string. An end of 0, when the line starts with a
        // parenthesis, also falls back to the whole string.
        int end = (cut >= 0 && par >= 0) ? Math.min(cut, par) : Math.max(cut, par);
        if (end <= 0) end = s.length();
        return s.substring(0, end);
    }

    public static String replaceLeadingSpeciesIdWithName(String evoLine) {
        String s = evoLine.trim();
        if (s.startsWith("- ")) s = s.substring(2).trim();
        int cut = s.indexOf(' ');
        int par = s.indexOf('(');
        int end = (cut >= 0 && par >= 0) ? Math.min(cut, par) : Math.max(cut, par);
        if (end <= 0) end = s.length();
        String maybeId = s.substring(0, end);

        // Uses the same leading-id rules as extractLeadingSpeciesId. When translateSpeciesId hands
        // the id back unchanged, the original line is returned untouched, with its leading dash
        // and whitespace.
        String localized = translateSpeciesId(maybeId);
        if (localized.equals(maybeId)) return evoLine;

        // Only the first occurrence in the untrimmed line is replaced. replaceFirst treats the id
        // as a regular expression pattern.
        return evoLine.replaceFirst(maybeId, localized);
    }

    /* ===================== Normalisations & utilitaires ===================== */

    public static String normKey(String s) {
        // Builds a comparison key. It trims, decomposes accented letters and drops the combining
        // marks, lower-cases with the root locale, then turns spaces and hyphens into underscores.
        // Example: ' Flabébé ' becomes flabebe and Ho-Oh becomes ho_oh. Null maps to an empty
        // string, so equalsNorm treats two nulls as equal.
        if (s == null) return "";
        String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        n = n.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return n;
    }

    public static boolean equalsNorm(String a, String b) {
        return normKey(a).equals(normKey(b));
    }

    /**
     * Turns a displayed or raw type label into a TYPE_TAGS key. Example: '[Feu]' becomes feu, then
     * fire through the alias table. 'Électrik' lower-cases to électrik, loses its accent and maps
     * to electric. An unknown label comes back cleaned but otherwise as given, so the TYPE_TAGS
     * lookup misses and drawTypeChips falls back to a plain chip.
     */
    public static String typeKey(String raw) {
        if (raw == null) return "";
        String k = raw.trim().toLowerCase(Locale.ROOT);
        k = k.replace("[", "").replace("]", "")
                .replace("é", "e").replace("è", "e").replace("ê", "e");
        return TYPE_ALIASES.getOrDefault(k, k);
    }

    /**
     * Null or blank namespaces use the generic 'other' label. A defined screen.telvaza.mod.<ns>
     * key wins next. forge and c have their own keys through tr when that lookup fails. Any other
     * namespace is shown with its first letter capitalised, so mymod becomes Mymod.
     */
    public static String niceModName(String ns) {
        if (ns == null || ns.isBlank()) return tr("screen.telvaza.mod.other");
        String key = "screen.telvaza.mod." + ns;
        class_2477 lang = class_2477.method_10517();
        if (lang.method_4678(key))
            return class_2561.method_43471(key).getString();
        return switch (ns) {
            case "forge" -> tr("screen.telvaza.mod.forge");
            case "c" -> tr("screen.telvaza.mod.c");
            default -> ns.substring(0,1).toUpperCase(Locale.ROOT) + ns.substring(1);
        };
    }

    /**
     * A header line is bracketed text such as '[Drops]'. stripHeaderMarks removes the brackets and
     * trims the inside; any other string, null included, is returned as is.
     */
    public static boolean isHeaderLine(String s) {
        return s != null && s.startsWith("[") && s.endsWith("]");
    }
    public static String stripHeaderMarks(String s) {
        return isHeaderLine(s) ? s.substring(1, s.length()-1).trim() : s;
    }

    /**
     * Removes one gender suffix: the two characters _m or _f, or a single ♂ or ♀. Example:
     * nidoran_f becomes nidoran. Null gives an empty string.
     */
    public static String baseGenderPath(String path) {
        if (path == null) return "";
        if (path.endsWith("_m") || path.endsWith("_f")) return path.substring(0, path.length()-2);
        if (path.endsWith("♂") || path.endsWith("♀")) return path.substring(0, path.length()-1);
        return path;
    }

    /**
     * Builds a stack from the first whitespace token that names a registered item once commas,
     * semicolons, parentheses and brackets are removed. Returns the empty stack for null or blank
     * input, or when no token matches.
     */
    public static class_1799 findStackInRawLine(String raw) {
        if (raw == null || raw.isBlank()) return class_1799.field_8037;
        String[] toks = raw.split("\\s+");
        class_1792 item = null;
        int count = 1;
        for (int i = 0; i < toks.length; i++) {
            String tok = stripPunct(toks[i]);
            class_2960 rl = class_2960.method_12829(tok);
            if (rl != null && class_7923.field_41178.method_10250(rl)) {
                item = class_7923.field_41178.method_10223(rl);
                // The count is read from the token after the item. The token before is consulted
                // only when the item is the last token, not when a following token exists but is
                // not a number. Example: '2x minecraft:apple' reads 2 from the previous token.
                // Zero, negative or unparsable counts leave the count at 1.
                if (i + 1 < toks.length) {
                    int n = parseCountToken(toks[i + 1]);
                    if (n > 0) count = n;
                }
                else if (i - 1 >= 0) {
                    int n = parseCountToken(toks[i - 1]);
                    if (n > 0) count = n;
                }
                break;
            }
        }
        return item == null ? class_1799.field_8037 : new class_1799(item, Math.max(1, count));
    }
    private static String stripPunct(String s) { return s.replaceAll("[,;()\\[\\]]", ""); }
    /**
     * Accepts counts written as 3, x3 or 3x in either case, by stripping one x from each end.
     * Anything Integer.parseInt rejects, including an empty remainder, returns -1.
     */
    private static int parseCountToken(String s) {
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("x")) t = t.substring(1);
        if (t.endsWith("x")) t = t.substring(0, t.length()-1);
        try { return Integer.parseInt(t); } catch (Exception ignored) { return -1; }
    }

    /**
     * Prefers types stored in the species JSON: primaryType, then secondaryType. Only when neither
     * gives a non-empty string are the primitive entries of a types array used. Found keys go
     * through translateTypePath and are joined with a comma and a space, the separator
     * drawTypeChips splits on. With nothing usable it asks the species registry instead.
     */
    public static String localizedTypesFromJsonOrApi(JsonObject obj, String speciesId) {
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        if (obj.has("primaryType")) {
            String t = obj.get("primaryType").getAsString(); if (!t.isEmpty()) keys.add(t);
        }
        if (obj.has("secondaryType")) {
            String t = obj.get("secondaryType").getAsString(); if (!t.isEmpty()) keys.add(t);
        }
        if (keys.isEmpty() && obj.has("types") && obj.get("types").isJsonArray()) {
            JsonArray arr = obj.getAsJsonArray("types");
            for (JsonElement el : arr) {
                if (el.isJsonPrimitive()) {
                    String t = el.getAsString(); if (!t.isEmpty()) keys.add(t);
                }
            }
        }
        if (!keys.isEmpty()) {
            java.util.ArrayList<String> names = new java.util.ArrayList<>();
            for (String k : keys) names.add(translateTypePath(k));
            return String.join(", ", names);
        }
        return localizedTypesFromApi(speciesId);
    }

    /**
     * Resolves the species the same way translateSpeciesId does, then reads its types by
     * reflection. Returns the literal string [] when the id does not parse, the species is unknown
     * or no type id can be read. drawTypeChips skips that token.
     */
    public static String localizedTypesFromApi(String speciesId) {
        class_2960 rl = speciesId.contains(":")
                ? class_2960.method_12829(speciesId)
                : class_2960.method_12829("cobblemon:" + speciesId);
        if (rl == null) return "[]";
        Species sp = PokemonSpecies.INSTANCE.getByIdentifier(rl);
        if (sp == null) return "[]";
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (Object t : collectTypesFrom(sp)) {
            class_2960 id = extractTypeId(t);
            if (id != null) {
                // Only the path of each type id is used, so cobblemon:fire and fire both look up
                // type.cobblemon.fire.
                names.add(class_2561.method_43471("type.cobblemon." + id.method_12832()).getString());
            }
        }
        if (names.isEmpty()) {
            // Falls back to a form object when no type can be read from the species itself. The
            // first of the three accessor names that exists supplies the form.
            Object form = callNoArg(sp, "getDefaultForm", "defaultForm", "getForm");
            if (form != null) {
                for (Object t : collectTypesFrom(form)) {
                    class_2960 id = extractTypeId(t);
                    if (id != null) {
                        names.add(class_2561.method_43471("type.cobblemon." + id.method_12832()).getString());
                    }
                }
            }
        }
        if (names.isEmpty()) return "[]";
        return String.join(", ", names);
    }

    /**
     * Gathers candidate type objects from any holder by probing accessor names in turn: an
     * iterable of types, then a primary type, then a secondary type. Null elements and null
     * results are left out.
     */
    private static java.util.List<Object> collectTypesFrom(Object holder) {
        java.util.ArrayList<Object> out = new java.util.ArrayList<>();
        Object v;
        v = callNoArg(holder, "getTypes", "types");
        if (v instanceof Iterable<?> it) { for (Object t : it) if (t != null) out.add(t); }
        v = callNoArg(holder, "getPrimaryType", "primaryType");
        if (v != null) out.add(v);
        v = callNoArg(holder, "getSecondaryTypeOrNull", "getSecondaryType", "secondaryType");
        if (v != null) out.add(v);
        return out;
    }

    /**
     * Calls the first public no-argument method, in list order, whose name exists on the object's
     * class. A missing name moves on to the next one. A method that exists ends the search, even
     * when it returns null. Any other failure, including an exception thrown by the method,
     * returns null at once. Null is also returned when none of the names exist.
     */
    private static Object callNoArg(Object obj, String... names) {
        for (String n : names) {
            try {
                Method m = obj.getClass().getMethod(n);
                m.setAccessible(true);
                return m.invoke(obj);
            } catch (NoSuchMethodException ignored) {
            } catch (Exception e) { return null; }
        }
        return null;
    }

    /**
     * Derives a type id from an unknown object in three stages. First public no-argument
     * accessors, then fields declared directly on the object's class, then, for an enum, its
     * lower-cased constant name in the cobblemon namespace. A String value that does not parse as
     * an id is wrapped as cobblemon:<value>.
     */
    private static class_2960 extractTypeId(Object t) {
        if (t == null) return null;
        try {
            for (String m : new String[]{"getIdentifier", "getId", "identifier", "id", "getRegistryName"}) {
                try {
                    Method mm = t.getClass().getMethod(m);
                    mm.setAccessible(true);
                    Object v = mm.invoke(t);
                    if (v instanceof class_2960 rl) return rl;
                    if (v instanceof String s) {
                        class_2960 p = class_2960.method_12829(s);
                        return p != null ? p : class_2960.method_60655("cobblemon", s);
                    }
                } catch (NoSuchMethodException ignored) {}
            }
        } catch (Exception ignored) {}
        // Reached when no accessor exists, when one returned something other than an id or a
        // string, or when one threw. In that last case the outer catch abandons the remaining
        // accessor names.
        try {
            for (String f : new String[]{"identifier", "id", "registryName"}) {
                try {
                    Field ff = t.getClass().getDeclaredField(f);
                    ff.setAccessible(true);
                    Object v = ff.get(t);
                    if (v instanceof class_2960 rl) return rl;
                    if (v instanceof String s) {
                        class_2960 p = class_2960.method_12829(s);
                        return p != null ? p : class_2960.method_60655("cobblemon", s);
                    }
                } catch (NoSuchFieldException ignored) {}
            }
        } catch (Exception ignored) {}
        // Enum fallback: a constant named FIRE becomes cobblemon:fire.
        if (t instanceof Enum<?> e) {
            String s = e.name().toLowerCase(Locale.ROOT);
            return class_2960.method_60655("cobblemon", s);
        }
        return null;
    }

    /**
     * Same resolution rule as translateSpeciesId, but returns the species object itself. Null,
     * blank, unparsable or unknown input gives null.
     */
    public static Species speciesFromAnyId(String input) {
        if (input == null || input.isBlank()) return null;
        class_2960 rl = input.contains(":")
                ? class_2960.method_12829(input)
                : class_2960.method_12829("cobblemon:" + input);
        if (rl == null) return null;
        return PokemonSpecies.INSTANCE.getByIdentifier(rl);
    }

    /**
     * Finds where to cut s so its rendered width fits limit, preferring a break just after an
     * underscore, slash, hyphen or dot. The binary search keeps lo as the longest prefix length
     * known to fit. It starts at 1, so at least one character is kept even when that character
     * alone is wider than the limit.
     */
    public static int softCutIndex(class_327 f, String s, int limit) {
        int lo = 1, hi = s.length();
        while (lo < hi) {
            // Rounding mid up keeps the loop moving when lo and hi are adjacent. Without the +1,
            // the lo = mid branch would repeat forever.
            int mid = (lo + hi + 1) / 2;
            if (f.method_1727(s.substring(0, mid)) <= limit) lo = mid; else hi = mid - 1;
        }
        int best = lo;
        // The whole string fits, so no cut is needed. An empty string also returns 0 here.
        if (best >= s.length()) return s.length();
        // Walks back from the fitting prefix to the last separator and cuts just after it.
        // Example: if 'minecraft:oak_pla' is the longest fitting prefix of minecraft:oak_planks,
        // the cut lands after the underscore at 14, giving 'minecraft:oak_'. Colons are not
        // separators. With no separator the plain fit length is used.
        for (int i = best; i >= 1; i--) {
            char c = s.charAt(i - 1);
            if (c == '_' || c == '/' || c == '-' || c == '.') return i;
        }
        return best;
    }

    /* ===================== Rendu chips / tags / flèches ===================== */

    public static void blitChip(class_332 gg, int x, int y, int w) {
        // Draws a chip w pixels wide as three slices of the 160×28 source, each squeezed to 20
        // pixels high: the left 10-pixel cap, a middle stretched from the central 140 source
        // pixels, and the right cap. Example: w = 50 places the caps at x and x + 40 with a
        // 30-pixel middle.
        final int cap = CHIP_CORNER, srcH = CHIP_TEX_H, dstH = CHIP_OUT_H;

        gg.method_25293(TEX_CHIP, x, y, cap, dstH, 0, 0, cap, srcH, CHIP_TEX_W, CHIP_TEX_H);

        // For w of 20 or less the middle is skipped. Below 20 the two caps overlap, because the
        // right cap still starts at x + w - 10.
        int midDstW = Math.max(0, w - cap - cap);
        if (midDstW > 0) {
            gg.method_25293(TEX_CHIP, x + cap, y, midDstW, dstH, cap, 0, CHIP_TEX_W - 2 * cap, srcH,
                    CHIP_TEX_W, CHIP_TEX_H);
        }

        gg.method_25293(TEX_CHIP, x + w - cap, y, cap, dstH, CHIP_TEX_W - cap, 0, cap, srcH, CHIP_TEX_W, CHIP_TEX_H);
    }

    public static void blitTypeTag(class_332 gg, class_2960 tex, int x, int y, int w, int h) {
        // The cap shrinks to half the width for narrow tags, so the caps never overlap. Example: w
        // = 15 gives a cap of 7 and a 1-pixel middle. Unlike blitChip, the height h comes from the
        // caller and the source is the 80×28 tag art.
        int cap = Math.min(TAG_CORNER, Math.min(CHIP_OUT_H, w/2));
        int midDstW = Math.max(0, w - 2*cap);

        gg.method_25293(tex, x, y, cap, h, 0, 0, cap, TAG_SRC_H, TAG_SRC_W, TAG_SRC_H);

        if (midDstW > 0) {
            gg.method_25293(tex, x + cap, y, midDstW, h, cap, 0, TAG_SRC_W - 2*cap, TAG_SRC_H, TAG_SRC_W, TAG_SRC_H);
        }

        gg.method_25293(tex, x + w - cap, y, cap, h, TAG_SRC_W - cap, 0, cap, TAG_SRC_H, TAG_SRC_W, TAG_SRC_H);
    }

    public static void drawTypeChips(class_332 gg, class_327 font, String types, int startX, int y, int tagOutH) {
        if (types == null || types.isEmpty()) return;

        final int h = tagOutH;
        // Tag width scales with the requested height to keep the source aspect ratio, and the
        // label is inset by 65% of that height. Example: tagOutH = 14 gives baseW = round(80 × 14
        // / 28) = 40 and textPadL = round(9.1) = 9.
        final int baseW = (int) Math.round((double) TAG_SRC_W * h / TAG_SRC_H);
        final int textPadL = (int) Math.round(h * 0.65);

        int x = startX;
        // Labels are split on commas with optional following spaces, matching the joins made by
        // the type helpers. Empty labels and the literal [] placeholder are skipped.
        for (String t : types.split(",\\s*")) {
            String label = t.trim();
            if (label.isEmpty() || label.equals("[]")) continue;

            String key = typeKey(label);
            class_2960 tagTex = TYPE_TAGS.get(key);

            // Known types get their own tag texture, widened when the label needs more room than
            // baseW. Example: h = 14 and a 30-pixel label give reqW = 9 + 30 + 8 = 47, so w = 47.
            // The label is drawn as given, centred vertically, and is not translated again.
            if (tagTex != null) {
                int reqW = textPadL + font.method_1727(label) + TAG_TEXT_PAD_R;
                int w = Math.max(baseW, reqW);

                blitTypeTag(gg, tagTex, x, y, w, h);

                int textY = y + (h - font.field_2000) / 2;
                gg.method_51439(font, class_2561.method_43470(label), x + textPadL, textY, 0xFFFFFFFF, false);

                x += w + TYPE_TAG_GAP_X;
            } else {
                int chipW = CHIP_TEXT_PAD_X + font.method_1727(label) + CHIP_TEXT_PAD_X;
                blitChip(gg, x, y, chipW);
                int textY = y + (CHIP_OUT_H - font.field_2000) / 2;
                gg.method_51439(font, class_2561.method_43470(label), x + CHIP_TEXT_PAD_X, textY, 0xFFFFFF, false);
                x += chipW + CHIP_GAP_X;
            }
        }
    }

    /* ===================== Rects ===================== */


    public static class Rect {
        /**
         * Immutable rectangle with an optional label.
         */
        public final int x, y, w, h;
        public final String label;
        public Rect(int x, int y, int w, int h, String label){
            this.x=x; this.y=y; this.w=w; this.h=h; this.label=label;
        }
        /**
         * The left and top edges count as inside and the right and bottom edges as outside.
         * Example: x = 10 with w = 5 contains 10 through 14.
         */
        public boolean contains(int px, int py){ return px>=x && px<x+w && py>=y && py<y+h; }
    }

    /* ===================== Widgets communs ===================== */

    /** Bouton « flèche » (texturé 84×84 state normal/hover/pressed). */
    public static class ArrowButton extends class_339 {
        /**
         * The textures are not final, so setTextures can swap the arrow art after construction.
         */
        private class_2960 normal;
        private class_2960 hover;
        private class_2960 pressed;
        private final Runnable onPress;
        /**
         * True from a mouse press inside the button until the next release. It selects the pressed
         * texture and decides whether the action may run.
         */
        private boolean pressing = false;

        public ArrowButton(int x, int y, int w, int h,
                           class_2960 normal, class_2960 hover, class_2960 pressed,
                           Runnable onPress) {
            super(x, y, w, h, class_2561.method_43473());
            this.normal = normal; this.hover = hover; this.pressed = pressed; this.onPress = onPress;
        }

        /** Permet à l’écran parent de changer les 3 textures. */
        public void setTextures(class_2960 normal, class_2960 hover, class_2960 pressed) {
            this.normal = normal; this.hover = hover; this.pressed = pressed;
        }

        @Override
        public void method_48229(int x, int y) { this.method_46421(x); this.method_46419(y); }

        @Override
        protected void method_47399(class_6382 narration) { }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
            boolean over = method_25405(mouseX, mouseY);
            // Pressed takes priority over hover, so the pressed art stays while the button is held
            // even after the pointer leaves it.
            class_2960 tex = pressing ? pressed : (over ? hover : normal);

            gg.method_25293(tex, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 0f, 0f, ARROW_TEX_W, ARROW_TEX_H, ARROW_TEX_W, ARROW_TEX_H);
        }

        @Override
        public boolean method_25402(double mx, double my, int button) {
            if (!this.field_22764 || !this.field_22763) return false;
            // Presses are ignored unless both state flags checked above are set. The press sound
            // plays on mouse down, but the action waits for the release.
            if (method_25405(mx, my)) { pressing = true; method_25354(class_310.method_1551().method_1483()); return true; }
            return false;
        }
        @Override
        public boolean method_25406(double mx, double my, int button) {
            boolean wasPressing = pressing;
            pressing = false;
            // The action runs only when the release also lands inside. A release after a press
            // that slid off still returns true, consuming the event without running the action. A
            // release with no prior press returns false.
            if (wasPressing && method_25405(mx, my) && onPress != null) { onPress.run(); return true; }
            return wasPressing;
        }
    }

    /** Bouton étoile (vide/hover/plein) pour les favoris. */
    public static class StarButton extends class_339 {
        /**
         * Single-phase toggle: unlike ArrowButton there is no held state, and the star flips on
         * mouse down.
         */
        private final class_2960 empty, hover, filled;
        private boolean toggled = false;
        private final Consumer<Boolean> onToggle;

        public StarButton(int x, int y, int w, int h,
                          class_2960 empty, class_2960 hover, class_2960 filled,
                          Consumer<Boolean> onToggle) {
            super(x, y, w, h, class_2561.method_43473());
            this.empty = empty; this.hover = hover; this.filled = filled; this.onToggle = onToggle;
        }

        @Override
        public void method_48229(int x, int y) { this.method_46421(x); this.method_46419(y); }
        public void setToggled(boolean v) { this.toggled = v; }
        public boolean isToggled() { return this.toggled; }

        @Override
        protected void method_47399(class_6382 narration) { }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
            // A filled star ignores hover; an empty one shows the hover art while the pointer is
            // over it.
            class_2960 tex = toggled ? filled : (method_25405(mouseX, mouseY) ? hover : empty);
            final int inset = 3;
            // Draws a square icon inset 3 pixels inside the smaller side, centred in the widget.
            // Example: a 20×16 button draws 10×10 at (x + 5, y + 3). The source is read as a 48×48
            // texture, and the size never drops below 1.
            int draw = Math.max(1, Math.min(this.field_22758, this.field_22759) - inset * 2);
            int dx = this.method_46426() + (this.field_22758 - draw) / 2;
            int dy = this.method_46427() + (this.field_22759 - draw) / 2;
            gg.method_25293(tex, dx, dy, draw, draw, 0f, 0f, 48, 48, 48, 48);
        }

        @Override
        public boolean method_25402(double mx, double my, int button) {
            if (!this.field_22764 || !this.field_22763) return false;
            if (method_25405(mx, my)) {
                // onToggle receives the new state before the sound plays. setToggled changes the
                // state without calling onToggle.
                toggled = !toggled;
                if (onToggle != null) onToggle.accept(toggled);
                method_25354(class_310.method_1551().method_1483());
                return true;
            }
            return false;
        }
        /**
         * The release only reports whether the pointer is over the button; it changes no state.
         */
        @Override public boolean method_25406(double mx, double my, int button) { return method_25405(mx, my); }
    }

    /** Formate une ligne de conditions en texte lisible (tokens I18N). */
    public static List<String> formatEvolutionConditionsAsLines(String condCsv) {
        // Turns a comma-separated condition list into one display line per condition. A recognised
        // keyword consumes the following token as its value. Example: 'level, 16, move, ember'
        // yields two lines, the level label with 16 and the move label with the translated move
        // name. Unknown tokens pass through as their own line.
        ArrayList<String> out = new ArrayList<>();
        if (condCsv == null || condCsv.isBlank()) return out;

        String[] t = condCsv.split("\\s*,\\s*");
        for (int i = 0; i < t.length; i++) {
            String tok = t[i];
            switch (tok) {
                case "friendship" -> {
                    String label = class_2561.method_43471("telvaza.evo.friendship").getString();
                    // The friendship value is taken only when the next token is all digits.
                    // Otherwise that token is handled on the next iteration.
                    if (i + 1 < t.length && t[i+1].matches("\\d+")) {
                        out.add(label + " : " + t[++i]);
                    } else {
                        out.add(label);
                    }
                }
                case "time_range", "time" -> {
                    String label = class_2561.method_43471("telvaza.evo.time_range").getString();
                    // day, night, dawn and dusk are translated, other values are kept, and the
                    // first letter is upper-cased. A missing value leaves the label followed by '
                    // : ' and nothing.
                    String when = (i + 1 < t.length) ? localizeTimeKey(t[++i]) : "";
                    out.add(label + " : " + ucFirst(when));
                }
                case "biome" -> {
                    String label = class_2561.method_43471("telvaza.evo.biome").getString();
                    String val = (i + 1 < t.length) ? t[++i].trim() : "";
                    // A biome line is emitted only when a non-blank value follows, so a trailing
                    // biome keyword produces nothing.
                    if (!val.isBlank()) out.add(label + " : " + val);
                }
                case "level" -> {
                    String label = class_2561.method_43471("telvaza.evo.level").getString();
                    // Unlike friendship, level and move always consume the next token whatever it
                    // contains. They still emit a line when no token is left.
                    String val = (i + 1 < t.length) ? t[++i] : "";
                    out.add(label + " : " + val);
                }
                case "move" -> {
                    String label = class_2561.method_43471("telvaza.evo.move").getString();
                    String moveId = (i + 1 < t.length) ? t[++i] : "";
                    out.add(label + " : " + translateMoveId(moveId));
                }
                case "has_move_type" -> {
                    String typeId = (i + 1 < t.length) ? t[++i] : "";
                    String typeLabel = localizeType(typeId);
                    // The type name is formatted into the has_move_type pattern instead of being
                    // appended after a colon.
                    out.add(class_2561.method_43469("telvaza.evo.has_move_type", typeLabel).getString());
                }
                default -> out.add(tok);
            }
        }
        return out;
    }

    public static String localizeType(String raw) {
        // Only the part after the first colon is used, so "cobblemon:fire" looks up
        // "telvaza.type.fire".
        String id = raw.contains(":") ? raw.substring(raw.indexOf(':') + 1) : raw;
        return class_2561.method_43471("telvaza.type." + id).getString();
    }

    /**
     * Only these four times have keys. Any other value, including the empty string, is returned
     * unchanged.
     */
    public static String localizeTimeKey(String key) {
        return switch (key) {
            case "day" -> class_2561.method_43471("telvaza.time.day").getString();
            case "night" -> class_2561.method_43471("telvaza.time.night").getString();
            case "dawn" -> class_2561.method_43471("telvaza.time.dawn").getString();
            case "dusk" -> class_2561.method_43471("telvaza.time.dusk").getString();
            default -> key;
        };
    }

    /**
     * Null and blank strings come back unchanged rather than as an empty string.
     */
    public static String ucFirst(String s) {
        if (s == null || s.isBlank()) return s;
        return s.substring(0,1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /**
     * Rebuilds an evolution line. It keeps the name before the first opening parenthesis and
     * localises the tokens up to the last closing parenthesis. Lines without a well-ordered pair
     * come back unchanged. Example: 'ivysaur (level, 16)' becomes 'ivysaur (' plus the level
     * label, ', 16)'.
     */
    public static String localizeEvolutionConditionLine(String line) {
        if (line == null || line.isBlank()) return line;

        int o = line.indexOf('(');
        int c = line.lastIndexOf(')');
        if (o < 0 || c < 0 || c <= o) return line;

        String namePart = line.substring(0, o).trim();
        String condRaw  = line.substring(o + 1, c).trim();

        // Keyword and value become separate comma-separated entries, unlike
        // formatEvolutionConditionsAsLines, which joins them with ' : '. A value that fails its
        // check, such as a non-numeric level, is left in the stream and emitted as a plain entry
        // on the next pass.
        String[] toks = condRaw.split("\\s*,\\s*");

        List<String> out = new ArrayList<>();
        for (int i = 0; i < toks.length; i++) {
            String t = toks[i];
            switch (t) {
                case "friendship" -> {
                    out.add(class_2561.method_43471("telvaza.evo.friendship").getString());
                    if (i + 1 < toks.length && toks[i + 1].matches("\\d+")) {
                        i++;
                        out.add(toks[i]);
                    }
                }
                case "time_range", "time" -> {
                    out.add(class_2561.method_43471("telvaza.evo.time_range").getString());
                    if (i + 1 < toks.length) {
                        i++;
                        String timeKey = toks[i];
                        out.add(localizeTimeKey(timeKey));
                    }
                }
                case "biome" -> {
                    out.add(class_2561.method_43471("telvaza.evo.biome").getString());
                    if (i + 1 < toks.length) {
                        i++;
                        out.add(toks[i]);
                    }
                }
                case "level" -> {
                    out.add(class_2561.method_43471("telvaza.evo.level").getString());
                    if (i + 1 < toks.length && toks[i + 1].matches("\\d+")) {
                        i++;
                        out.add(toks[i]);
                    }
                }
                case "move" -> {
                    out.add(class_2561.method_43471("telvaza.evo.move").getString());
                    if (i + 1 < toks.length) {
                        i++;
                        String moveId = toks[i];
                        out.add(translateMoveId(moveId));
                    }
                }
                case "has_move_type" -> {
                    if (i + 1 < toks.length) {
                        i++;
                        String typeId = toks[i];
                        String typeLabel = localizeType(typeId);
                        out.add(class_2561.method_43469("telvaza.evo.has_move_type", typeLabel).getString());
                    }
                }

                // Context, weather and form values are substituted into their own patterns.
                // Context and weather values are first translated through telvaza.context.* and
                // telvaza.weather.* keys built from the raw token.
                case "context" -> {
                    if (i + 1 < toks.length) {
                        i++;
                        String ctx = toks[i];
                        out.add(class_2561.method_43469("telvaza.evo.context",
                                class_2561.method_43471("telvaza.context." + ctx).getString()).getString());
                    }
                }
                case "weather" -> {
                    if (i + 1 < toks.length) {
                        i++;
                        String w = toks[i];
                        out.add(class_2561.method_43469("telvaza.evo.weather",
                                class_2561.method_43471("telvaza.weather." + w).getString()).getString());
                    }
                }
                case "form" -> {
                    if (i + 1 < toks.length) {
                        i++;
                        out.add(class_2561.method_43469("telvaza.evo.form", toks[i]).getString());
                    }
                }

                default -> out.add(t);
            }
        }
        // Anything after the last closing parenthesis is dropped. The name part was trimmed, so
        // exactly one space is put back before the parenthesis.
        String condNice = String.join(", ", out);
        return namePart + " (" + condNice + ")";
    }

    /** Bouton "Shiny" en 3 textures (normal/hover/pressed) + état toggled (comme StarButton). */
    public static class ShinyButton extends class_339 {
        /**
         * Three-texture toggle in which the pressed art marks both the held mouse button and the
         * on state.
         */
        private final class_2960 normal, hover, pressed;
        private boolean toggled = false;
        private final Consumer<Boolean> onToggle;
        private boolean pressing = false;

        public ShinyButton(int x, int y, int w, int h,
                           class_2960 normal, class_2960 hover, class_2960 pressed,
                           Consumer<Boolean> onToggle) {
            super(x, y, w, h, class_2561.method_43473());
            this.normal = normal; this.hover = hover; this.pressed = pressed; this.onToggle = onToggle;
        }

        @Override
        public void method_48229(int x, int y) { this.method_46421(x); this.method_46419(y); }
        public void setToggled(boolean v) { this.toggled = v; }
        public boolean isToggled() { return this.toggled; }

        @Override
        protected void method_47399(class_6382 narration) { }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
            boolean over = method_25405(mouseX, mouseY);
            // Toggled or held shows the pressed art. Hover art appears only while the button is
            // off and not held.
            class_2960 tex = (toggled || pressing) ? pressed : (over ? hover : normal);

            final int inset = 3;
            int draw = Math.max(1, Math.min(this.field_22758, this.field_22759) - inset * 2);
            int dx = this.method_46426() + (this.field_22758 - draw) / 2;
            int dy = this.method_46427() + (this.field_22759 - draw) / 2;
            gg.method_25293(tex, dx, dy, draw, draw, 0f, 0f, 48, 48, 48, 48);
        }

        @Override
        public boolean method_25402(double mx, double my, int button) {
            if (!this.field_22764 || !this.field_22763) return false;
            if (method_25405(mx, my)) { pressing = true; method_25354(class_310.method_1551().method_1483()); return true; }
            return false;
        }
        @Override
        public boolean method_25406(double mx, double my, int button) {
            boolean wasPressing = pressing;
            pressing = false;
            // Unlike StarButton, the toggle happens on release, and only when the release stays
            // inside. A press that slides off leaves the state as it was.
            if (wasPressing && method_25405(mx, my)) { toggled = !toggled; if (onToggle != null) onToggle.accept(toggled); return true; }
            return wasPressing;
        }
    }

    /** Petit bouton sous forme de "chip" (texture tag_chip). */
    public static class ChipButton extends class_339 {
        /**
         * The label is drawn from this field; the widget message is set to the same text through
         * the superclass constructor.
         */
        private final String label;
        private final Runnable onPress;

        public ChipButton(int x, int y, int w, int h, String label, Runnable onPress) {
            super(x, y, w, h, class_2561.method_43470(label));
            this.label = label; this.onPress = onPress;
        }

        @Override
        public void method_48229(int x, int y) { this.method_46421(x); this.method_46419(y); }

        @Override
        protected void method_47399(class_6382 narration) { }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
            // The chip background spans the widget width but is always 20 pixels high. The text is
            // centred within those 20 pixels, not within the widget height.
            blitChip(gg, this.method_46426(), this.method_46427(), this.field_22758);
            class_327 font = class_310.method_1551().field_1772;
            int ty = this.method_46427() + (CHIP_OUT_H - font.field_2000) / 2;
            // Inactive chips draw the label with alpha 0x77 instead of 0xFF.
            int color = this.field_22763 ? 0xFFFFFFFF : 0x77FFFFFF;
            gg.method_51439(font, class_2561.method_43470(label), this.method_46426() + CHIP_TEXT_PAD_X, ty, color, false);
        }

        @Override
        public boolean method_25402(double mx, double my, int button) {
            if (!this.field_22764 || !this.field_22763) return false;
            // The action fires on mouse down, right after the sound, so there is no held state to
            // track.
            if (method_25405(mx, my)) { method_25354(class_310.method_1551().method_1483()); if (onPress != null) onPress.run(); return true; }
            return false;
        }
        @Override public boolean method_25406(double mx, double my, int button) { return method_25405(mx, my); }
    }

    /** Bouton texturé 92×20 avec label centré. */
    public static class TexturedTextButton extends class_339 {
        private final class_2960 normal, hover, pressed;
        private final Runnable onPress;
        private boolean pressing = false;

        /**
         * Optional clip rectangle in screen coordinates. It is applied only when all four values
         * are set, so passing any null turns clipping off.
         */
        private Integer clipX1 = null, clipY1 = null, clipX2 = null, clipY2 = null;

        public TexturedTextButton(int x, int y, int w, int h, class_2561 label,
                                  class_2960 normal, class_2960 hover, class_2960 pressed,
                                  Runnable onPress) {
            super(x, y, w, h, label);
            this.normal = normal; this.hover = hover; this.pressed = pressed; this.onPress = onPress;
        }

        @Override
        public void method_48229(int x, int y) { this.method_46421(x); this.method_46419(y); }
        public void setClip(Integer x1, Integer y1, Integer x2, Integer y2) {
            this.clipX1 = x1; this.clipY1 = y1; this.clipX2 = x2; this.clipY2 = y2;
        }

        @Override
        protected void method_47399(class_6382 narration) { }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float partialTick) {
            final boolean over = method_25405(mouseX, mouseY);
            final class_2960 tex = pressing ? pressed : (over ? hover : normal);

            // Clipping covers both the texture and the label. It is switched off again at the end
            // of the same draw call, so it does not carry over to later widgets.
            boolean doClip = (clipX1 != null && clipY1 != null && clipX2 != null && clipY2 != null);
            if (doClip) { gg.method_44379(clipX1, clipY1, clipX2, clipY2); }

            gg.method_25293(tex, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759,
                    0f, 0f, BTN_CHECK_TEX_W, BTN_CHECK_TEX_H,
                    BTN_CHECK_TEX_W, BTN_CHECK_TEX_H);

            final int color = this.field_22763 ? 0xFFFFFFFF : 0x77FFFFFF;
            class_327 f = class_310.method_1551().field_1772;
            // The label is centred horizontally, and the +1 places it one pixel below the true
            // vertical centre.
            int tw = f.method_27525(this.method_25369());
            int tx = this.method_46426() + (this.field_22758 - tw) / 2;
            int ty = this.method_46427() + (this.field_22759 - f.field_2000) / 2 + 1;
            gg.method_51439(f, this.method_25369(), tx, ty, color, false);

            if (doClip) { gg.method_44380(); }
        }

        @Override
        public boolean method_25402(double mx, double my, int button) {
            if (!this.field_22764 || !this.field_22763) return false;
            if (method_25405(mx, my)) { pressing = true; method_25354(class_310.method_1551().method_1483()); return true; }
            return false;
        }
        @Override
        public boolean method_25406(double mx, double my, int button) {
            boolean wasPressing = pressing;
            pressing = false;
            boolean inside = method_25405(mx, my);
            if (wasPressing && inside && onPress != null) { onPress.run(); return true; }
            // Returns false when a press ended outside or when onPress is null, so the release is
            // not consumed in those cases, unlike ArrowButton and ShinyButton.
            return false;
        }
    }

    /* ===================== Persistance & favoris/historique ===================== */

    public static final class ClientStore {
        /**
         * Favorites keep insertion order with no duplicates; history holds the newest entry first.
         */
        private final LinkedHashSet<String> favorites = new LinkedHashSet<>();
        private final LinkedList<String> history = new LinkedList<>();
        private final LinkedHashMap<String, String> nameCache = new LinkedHashMap<>();
        /**
         * History cap: recordView drops the oldest entries beyond 24.
         */
        private final int HISTORY_MAX = 24;

        /**
         * Backing JSON file. keepOnlyFavorites, keepOnlyHistory, recordView and setFavorite call
         * save(); the counter setters only change memory and need an explicit save().
         */
        private final Path file;

        // Paramètres UI
        private int counterX = 8;
        private int counterY = 8;
        private float counterOpacity = 0.85f;
        private boolean showCounters = true;
        private boolean showTotalEncounters = false;

        public int getCounterX() { return counterX; }
        public void setCounterX(int x) { counterX = x; }
        public int getCounterY() { return counterY; }
        public void setCounterY(int y) { counterY = y; }
        public float getCounterOpacity() { return counterOpacity; }
        public void setCounterOpacity(float opacity) { counterOpacity = opacity; }
        public boolean getShowCounters() { return showCounters; }
        public void setShowCounters(boolean show) { showCounters = show; }
        public boolean getShowTotalEncounters() { return showTotalEncounters; }
        public void setShowTotalEncounters(boolean show) { showTotalEncounters = show; }

        private ClientStore(Path file) { this.file = file; }

        public static ClientStore load() {
            // Loads from telvaza/telvaza_client.json under the Fabric config directory. A missing
            // file leaves every value at its default.
            Path cfg = FabricLoader.getInstance()
                    .getConfigDir().resolve("telvaza").resolve("telvaza_client.json");
            ClientStore s = new ClientStore(cfg);
            try {
                if (Files.exists(cfg)) {
                    String json = Files.readString(cfg);
                    // The outer catch swallows any read or parse failure. A corrupt file therefore
                    // yields defaults, or lists only partly loaded if the failure came midway.
                    // Each numeric or boolean setting has its own catch, so one malformed value
                    // keeps its default without discarding the others.
                    JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
                    if (jo.has("favorites")) jo.getAsJsonArray("favorites").forEach(e -> s.favorites.add(e.getAsString()));
                    if (jo.has("history"))   jo.getAsJsonArray("history").forEach(e -> s.history.add(e.getAsString()));
                    if (jo.has("nameCache")) {
                        JsonObject nc = jo.getAsJsonObject("nameCache");
                        for (var e : nc.entrySet()) s.nameCache.put(e.getKey(), e.getValue().getAsString());
                    }
                    if (jo.has("counterX")) try { s.counterX = jo.get("counterX").getAsInt(); } catch (Exception ignored) {}
                    if (jo.has("counterY")) try { s.counterY = jo.get("counterY").getAsInt(); } catch (Exception ignored) {}
                    if (jo.has("counterOpacity")) try { s.counterOpacity = jo.get("counterOpacity").getAsFloat(); } catch (Exception ignored) {}
                    if (jo.has("showCounters")) try { s.showCounters = jo.get("showCounters").getAsBoolean(); } catch (Exception ignored) {}
                    if (jo.has("showTotalEncounters")) try { s.showTotalEncounters = jo.get("showTotalEncounters").getAsBoolean(); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            return s;
        }

        /**
         * Removes favorites not in keep while preserving order, and saves only when something was
         * removed. A null collection is a no-op, not 'remove all'.
         */
        public void keepOnlyFavorites(java.util.Collection<String> keep) {
            if (keep == null) return;
            LinkedHashSet<String> newFavs = new LinkedHashSet<>();
            for (String id : favorites) {
                if (keep.contains(id)) newFavs.add(id);
            }
            if (!favorites.equals(newFavs)) {
                favorites.clear();
                favorites.addAll(newFavs);
                save();
            }
        }

        /**
         * Same filtering for history. Order is preserved, and the file is written only when
         * something changes.
         */
        public void keepOnlyHistory(java.util.Collection<String> keep) {
            if (keep == null) return;
            LinkedList<String> newHist = new LinkedList<>();
            for (String id : history) {
                if (keep.contains(id)) newHist.add(id);
            }
            if (!history.equals(newHist)) {
                history.clear();
                history.addAll(newHist);
                save();
            }
        }

        public void save() {
            try {
                // Creates the config directory on the first save. The whole store, including the
                // name cache read at load, is written each time as pretty-printed JSON.
                Files.createDirectories(file.getParent());
                JsonObject jo = new JsonObject();
                JsonArray favArr = new JsonArray();
                for (String id : favorites) favArr.add(id);
                jo.add("favorites", favArr);
                JsonArray histArr = new JsonArray();
                for (String id : history) histArr.add(id);
                jo.add("history", histArr);
                JsonObject nc = new JsonObject();
                for (var e : nameCache.entrySet()) nc.addProperty(e.getKey(), e.getValue());
                jo.add("nameCache", nc);
                jo.addProperty("counterX", counterX);
                jo.addProperty("counterY", counterY);
                jo.addProperty("counterOpacity", counterOpacity);
                jo.addProperty("showCounters", showCounters);
                jo.addProperty("showTotalEncounters", showTotalEncounters);

                String out = new GsonBuilder().setPrettyPrinting().create().toJson(jo);
                Files.writeString(file, out);
            } catch (Exception e) {
                // Failures are printed to standard error and otherwise ignored, so the in-memory
                // state stays as modified.
                System.err.println("Failed to save settings: " + e.getMessage());
            }
        }

        /**
         * Moves the id to the front of history, removing any earlier occurrence first so it
         * appears once. Then it trims to HISTORY_MAX and saves. Null or blank ids are ignored.
         */
        public void recordView(String id, String displayName) {
            if (id == null || id.isBlank()) return;
            history.remove(id);
            history.addFirst(id);
            while (history.size() > HISTORY_MAX) history.removeLast();
            save();
        }

        public void setFavorite(String id, boolean fav) {
            if (id == null || id.isBlank()) return;
            // Adding an id that is already a favorite keeps its original position. The file is
            // written even when nothing changed.
            if (fav) favorites.add(id); else favorites.remove(id);
            save();
        }

        public boolean isFavorite(String id) { return favorites.contains(id); }
        /**
         * Both lists are copies, so callers can modify them without affecting the store.
         */
        public List<String> favoritesList() { return new ArrayList<>(favorites); }
        public List<String> recentHistory() { return new ArrayList<>(history); }

        /**
         * Resolves the name each time through translateSpeciesId, so an unknown id comes back as
         * given. Null gives an empty string.
         */
        public String niceName(String id) {
            if (id == null) return "";
            return TelvaZaCommons.translateSpeciesId(id);
        }
    }

    /**
     * Aide pour l'autocomplétion dans les barres de recherche
     */
    public static class AutoCompleteHelper {
        /**
         * Snapshot of the registered species ids, taken when the helper is constructed. Species
         * registered after that are not offered.
         */
        private List<String> allSpeciesIds;
        private List<String> currentSuggestions = new ArrayList<>();
        /**
         * -1 means no keyboard selection. updateSuggestions and clear reset it.
         */
        private int selectedIndex = -1;
        /**
         * At most four suggestions are kept and drawn.
         */
        private static final int MAX_SUGGESTIONS = 4;

        public AutoCompleteHelper() {
            allSpeciesIds = getAllPokemonIds();
        }

        /**
         * Met à jour les suggestions basées sur l'entrée de recherche.
         */
        public void updateSuggestions(String query) {
            // Empty or whitespace-only queries leave no suggestions. Matching ignores case and
            // checks both the translated name and the namespaced id, such as cobblemon:pikachu.
            currentSuggestions.clear();
            selectedIndex = -1;

            if (query == null || query.trim().isEmpty()) {
                return;
            }

            String lowerQuery = query.toLowerCase(Locale.ROOT);

            // Correspondances : commence par la requête (score élevé), contient la requête (score moyen)
            List<SuggestionMatch> matches = new ArrayList<>();

            for (String speciesId : allSpeciesIds) {
                // Each update translates every species again, which costs one registry lookup per
                // species.
                String displayName = translateSpeciesId(speciesId).toLowerCase(Locale.ROOT);
                String idLower = speciesId.toLowerCase(Locale.ROOT);

                // Correspondance exacte avec le nom d'affichage = meilleur score
                if (displayName.equals(lowerQuery) || idLower.equals(lowerQuery)) {
                    // Scores are 1000 for an exact match, 100 for a prefix and 10 for a substring,
                    // and each species gets only its best score. Example: the query 'char' gives
                    // 100 to a name starting with char and 10 to one that merely contains it.
                    matches.add(new SuggestionMatch(speciesId, 1000));
                }
                // Commence par la requête = score élevé
                else if (displayName.startsWith(lowerQuery) || idLower.startsWith(lowerQuery)) {
                    matches.add(new SuggestionMatch(speciesId, 100));
                }
                // Contient la requête = score moyen
                else if (displayName.contains(lowerQuery) || idLower.contains(lowerQuery)) {
                    matches.add(new SuggestionMatch(speciesId, 10));
                }
            }

            // Trier par score (plus élevé en premier)
            matches.sort((a, b) -> Integer.compare(b.score, a.score));

            // Prendre les MAX_SUGGESTIONS meilleurs
            for (int i = 0; i < Math.min(MAX_SUGGESTIONS, matches.size()); i++) {
                // List.sort is stable, so species with equal scores keep their registry order. The
                // first four after sorting become the suggestions.
                currentSuggestions.add(matches.get(i).speciesId);
            }
        }

        public List<String> getSuggestions() {
            return new ArrayList<>(currentSuggestions);
        }

        public boolean hasSuggestions() {
            return !currentSuggestions.isEmpty();
        }

        public void selectNext() {
            if (currentSuggestions.isEmpty()) return;
            // Wraps from the last suggestion to the first. From no selection it starts at index 0.
            selectedIndex = (selectedIndex + 1) % currentSuggestions.size();
        }

        public void selectPrevious() {
            if (currentSuggestions.isEmpty()) return;
            // From no selection or from the first item, wraps to the last.
            if (selectedIndex <= 0) {
                selectedIndex = currentSuggestions.size() - 1;
            } else {
                selectedIndex--;
            }
        }

        /**
         * Null when nothing is selected or the index is out of range.
         */
        public String getSelectedSuggestion() {
            if (selectedIndex >= 0 && selectedIndex < currentSuggestions.size()) {
                return currentSuggestions.get(selectedIndex);
            }
            return null;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void clearSelection() {
            selectedIndex = -1;
        }

        public void clear() {
            currentSuggestions.clear();
            selectedIndex = -1;
        }

        /** Rendu des suggestions d’autocomplétion sous la barre de recherche. */
        public void renderSuggestions(class_332 graphics, class_327 font, int x, int y, int width, int mouseX, int mouseY) {
            // Draws a translucent dark box at (x, y), 18 pixels per suggestion, with a one-pixel
            // top border, then each name. Keyboard selection takes priority over mouse hover for
            // the highlight.
            if (currentSuggestions.isEmpty()) return;

            // Cadre de suggestions : 18px par ligne
            int itemHeight = 18;
            int totalHeight = currentSuggestions.size() * itemHeight;

            graphics.method_25294(x, y, x + width, y + totalHeight, 0xF0000000);
            graphics.method_25294(x, y, x + width, y + 1, 0xFF3498DB);

            // Afficher chaque suggestion
            for (int i = 0; i < currentSuggestions.size(); i++) {
                String speciesId = currentSuggestions.get(i);
                String displayName = translateSpeciesId(speciesId);

                int itemY = y + i * itemHeight;
                boolean hovered = (mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + itemHeight);
                boolean selected = (i == selectedIndex);

                // Surlignage sélectionné
                if (selected) {
                    graphics.method_25294(x, itemY, x + width, itemY + itemHeight, 0xFF3498DB);
                } else if (hovered) {
                    graphics.method_25294(x, itemY, x + width, itemY + itemHeight, 0x80FFFFFF);
                }

                // Dessiner le nom
                int textColor = selected || hovered ? 0xFFFFFF : 0xCCCCCC;
                // Names are translated again at draw time. Text starts 6 pixels in and is
                // vertically centred in its 18-pixel row.
                graphics.method_51433(font, displayName, x + 6, itemY + (itemHeight - font.field_2000) / 2, textColor, false);
            }
        }

        /**
         * Gère le clic sur une suggestion.
         * @return L'ID d'espèce cliqué, ou null si aucun
         */
        public String clickSuggestion(int mouseX, int mouseY, int suggestionX, int suggestionY, int suggestionWidth) {
            // Hit-tests the same 18-pixel rows that renderSuggestions draws, so callers must pass
            // the same origin and width. Example: with suggestionY = 100, a click at y = 120 gives
            // index (120 - 100) / 18 = 1, the second suggestion.
            if (currentSuggestions.isEmpty()) return null;

            int itemHeight = 18;
            int totalHeight = currentSuggestions.size() * itemHeight;

            if (mouseX < suggestionX || mouseX >= suggestionX + suggestionWidth ||
                    mouseY < suggestionY || mouseY >= suggestionY + totalHeight) {
                return null;
            }

            int index = (mouseY - suggestionY) / itemHeight;
            if (index >= 0 && index < currentSuggestions.size()) {
                return currentSuggestions.get(index);
            }

            return null;
        }

        // Classe interne pour le scoring
        private static class SuggestionMatch {
            /**
             * Pairs a species id with its score for the sort in updateSuggestions.
             */
            String speciesId;
            int score;

            SuggestionMatch(String speciesId, int score) {
                this.speciesId = speciesId;
                this.score = score;
            }
        }

        // Récupère tous les ID de Pokémon depuis le registre
        private static List<String> getAllPokemonIds() {
            List<String> ids = new ArrayList<>();
            Collection<Species> allSpecies = PokemonSpecies.INSTANCE.getSpecies();
            for (Species species : allSpecies) {
                // Stores the full namespaced identifier. It contains a colon, so
                // translateSpeciesId parses it directly without adding a namespace.
                ids.add(species.getResourceIdentifier().toString());
            }
            return ids;
        }
    }
}
