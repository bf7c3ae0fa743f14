/*
 * Builds a ranked list of species that give effort values for one stat, reading raw species JSON
 * from TropiIndex and getting readable names from the Cobblemon species registry.
 * getPokemonForEVStat goes through every species entry, asks getEVYieldForStat for that stat's
 * yield, keeps only positive yields and labels each with getDisplayName.
 */
package com.telvaza.team.data;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.telvaza.data.TropiIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

public class EVYieldHelper {

    /**
     * One result row: the species key, its translated or raw name, and the EV points it gives for
     * the requested stat.
     */
    public record EVYieldSource(String speciesId, String displayName, int amount) {
    }

    private static final Map<String, List<EVYieldSource>> CACHE = new HashMap<>();

    public static List<EVYieldSource> getPokemonForEVStat(String statKey) {
        CACHE.clear();

        List<EVYieldSource> sources = new ArrayList<>();
        Map<String, JsonObject> allSpecies = TropiIndex.INSTANCE.getAllSpecies();

        for (var entry : allSpecies.entrySet()) {
            String speciesId = entry.getKey();
            JsonObject species = entry.getValue();

            // Zero means the species has no usable entry for this stat, so it is dropped.
            int evAmount = getEVYieldForStat(species, statKey);
            if (evAmount > 0) {
                String displayName = getDisplayName(speciesId);
                sources.add(new EVYieldSource(speciesId, displayName, evAmount));
            }
        }

        // Sort by EV amount descending, then by name
        sources.sort((a, b) -> {
            // Larger yields come first; equal yields, such as two species giving 1 point, are
            // ordered by ascending display name using case-sensitive String order.
            int cmp = Integer.compare(b.amount, a.amount);
            return cmp != 0 ? cmp : a.displayName.compareTo(b.displayName);
        });

        return sources;
    }

    private static int getEVYieldForStat(JsonObject species, String statKey) {
        // Either spelling of the yield block is accepted; when both exist, evYield is used.
        if (!species.has("evYield") && !species.has("ev_yield")) return 0;

        JsonObject evYield = species.has("evYield") ? species.getAsJsonObject("evYield") : species.getAsJsonObject("ev_yield");

        String[] candidateKeys;
        // Stat keys must be uppercase as listed; any other key, including "hp", gets no candidates
        // and yields 0.
        switch (statKey) {
            case "HP":
                candidateKeys = new String[]{"hp", "HP"};
                break;
            case "ATK":
                candidateKeys = new String[]{"atk", "attack", "Attack"};
                break;
            case "DEF":
                candidateKeys = new String[]{"def", "defence", "defense", "Defence", "Defense"};
                break;
            case "SPA":
                candidateKeys = new String[]{"spa", "special_attack", "spatk", "SpAtk", "special_attack"};
                break;
            case "SPD":
                candidateKeys = new String[]{"spd", "special_defence", "special_defense", "spdef", "SpDef"};
                break;
            case "SPE":
                candidateKeys = new String[]{"spe", "speed", "Speed"};
                break;
            default:
                candidateKeys = new String[0];
        }

        // The first listed key that is present with an int-readable value wins; a value that fails
        // getAsInt is skipped and the next spelling is tried.
        for (String key : candidateKeys) {
            if (evYield.has(key)) {
                try {
                    return evYield.get(key).getAsInt();
                } catch (Exception ignored) {
                }
            }
        }

        return 0;
    }

    private static String getDisplayName(String speciesId) {
        // Null or blank ids are returned unchanged, so the result row carries them as its name.
        if (speciesId == null || speciesId.isBlank()) return speciesId;

        // Bare ids go into the cobblemon namespace, so "bulbasaur" looks up cobblemon:bulbasaur;
        // ids containing a colon are parsed whole.
        class_2960 rl = speciesId.contains(":") ? class_2960.method_12829(speciesId) : class_2960.method_60655("cobblemon", speciesId);
        if (rl == null) return speciesId;

        Species sp = PokemonSpecies.INSTANCE.getByIdentifier(rl);
        // Species the registry does not know fall back to the raw id.
        return sp == null ? speciesId : sp.getTranslatedName().getString();
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
