package com.telvaza.data;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Risoluzione runtime:
 * - normalizza token in ResourceLocation e controlla se è un TAG di BIOME (tolto anche '#' "cobblemon:in_pasture")
 * - helpers per testare se un biome appartiene a un tag o se è un ID (minecraft:plains)
 */
public final class TropiBiomeRuntime {
    private TropiBiomeRuntime() {}

    private static final class_5321<class_2378<class_1959>> BIOME_REG = class_7924.field_41236;

    /** Tenta di interpretare "token" come RL di TAG (#ns:path). Ritorna null se non esiste un tag con quell'id. */
    @Nullable
    public static class_2960 normalizeToTag(String token) {
        if (token == null || token.isBlank()) return null;
        String raw = token.trim();
        if (raw.startsWith("#")) raw = raw.substring(1);

        // Prova: namespace:path dato
        class_2960 rl = class_2960.method_12829(raw);
        // Each candidate namespace is accepted only if some registered biome carries that tag. A
        // given namespace is tried first, then "cobblemon", then "c".
        if (rl == null) return null;
        if (tagExists(rl)) return rl;

        // Prova: stesso path ma sotto "cobblemon"
        String path = rl.method_12832();
        class_2960 cobble = class_2960.method_60655("cobblemon", path);
        if (tagExists(cobble)) return cobble;

        // (opzionale) altre mod comuni
        class_2960 common = class_2960.method_60655("c", path);
        if (tagExists(common)) return common;

        return null;
    }

    private static boolean tagExists(class_2960 tagRl) {
        class_310 mc = class_310.method_1551();
        // Returns false when no client world is loaded, so tag resolution fails until a world
        // exists.
        if (mc == null || mc.field_1687 == null) return false;
        class_2378<class_1959> reg = mc.field_1687.method_30349().method_30530(BIOME_REG);
        class_6862<class_1959> tag = class_6862.method_40092(BIOME_REG, tagRl);
        // A tag counts as existing only if at least one biome is bound to it; a declared tag with
        // no members is treated as missing.
        return reg.method_40270().anyMatch(h -> h.method_40220(tag));
    }

    /** Controlla se una valutazione di biome ha il tag indicato. */
    public static boolean biomeHasTag(class_6880<class_1959> biome, class_2960 tagRl) {
        if (biome == null || tagRl == null) return false;
        return biome.method_40220(class_6862.method_40092(BIOME_REG, tagRl));
    }

    /** Controlla se una valutazione di biome matcha un “token selettore” che può essere TAG o ID. */
    public static boolean biomeMatchesSelector(class_6880<class_1959> biome, String selector) {
        if (biome == null || selector == null || selector.isBlank()) return false;

        // Caso 1: selettore è un TAG (anche senza '#')
        class_2960 tag = normalizeToTag(selector);
        // The tag interpretation wins, so a selector that names both a tag and a biome ID is
        // tested as a tag.
        if (tag != null) return biomeHasTag(biome, tag);

        // Caso 2: selettore è un ID biome (namespace:path)
        class_2960 asId = class_2960.method_12829(selector);
        if (asId != null) {
            class_5321<class_1959> key = class_5321.method_29179(BIOME_REG, asId);
            return biome.method_40225(key);
        }
        return false;
    }

    /** Controlla se il nome del mondo matcha il selettore personalizzato (es. world:overworld). */
    public static boolean worldMatchesSelector(String selector) {
        if (selector == null || selector.isBlank()) return false;

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return false;

        String worldName = mc.field_1687.method_27983().method_29177().method_12832().toLowerCase();
        String selectorLower = selector.toLowerCase().replace("world:", "").replace("map:", "");

        // The contains check makes partial names match too, for example "over" matches
        // "overworld", and an empty selector such as "world:" matches every world.
        return worldName.equals(selectorLower) || worldName.contains(selectorLower);
    }

    /** Selettori di struttura non supportati lato client: ritorna sempre false. */
    public static boolean structureMatchesSelector(class_1937 level, class_2338 pos, String selector) {
        return false;
    }
}
