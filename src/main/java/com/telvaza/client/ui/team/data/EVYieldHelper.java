package com.telvaza.client.ui.team.data;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.telvaza.data.TropiIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Trova tutti i Pokémon che hanno un determinato EV Yield.
 */
public class EVYieldHelper {
    
    public record EVYieldSource(String speciesId, String displayName, int amount) {}
    
    private static final Map<String, List<EVYieldSource>> CACHE = new HashMap<>();
    
    /**
     * Trova tutti i Pokémon che danno EV nella stat specificata.
     * @param statKey la chiave della stat (HP, ATK, DEF, SPA, SPD, SPE)
     * @return lista di Pokémon ordinati per quantità EV (dal più grande)
     */
    public static List<EVYieldSource> getPokemonForEVStat(String statKey) {
        // The cache is emptied on every call and nothing here fills it, so each call rescans every
        // species in the index.
        CACHE.clear();
        
        List<EVYieldSource> sources = new ArrayList<>();
        
        Map<String, JsonObject> allSpecies = TropiIndex.INSTANCE.getAllSpecies();
        for (Map.Entry<String, JsonObject> entry : allSpecies.entrySet()) {
            String speciesId = entry.getKey();
            JsonObject species = entry.getValue();
            
            int evAmount = getEVYieldForStat(species, statKey);
            if (evAmount > 0) {
                String displayName = getDisplayName(speciesId);
                sources.add(new EVYieldSource(speciesId, displayName, evAmount));
            }
        }
        
        // Ordina per quantità decrescente (i migliori in alto), poi alfabeticamente
        sources.sort((a, b) -> {
            // Compares b before a, so the largest EV amount comes first; ties fall back to display
            // name in ascending order.
            int cmp = Integer.compare(b.amount, a.amount);
            if (cmp != 0) return cmp;
            return a.displayName.compareTo(b.displayName);
        });
        
        return sources;
    }
    
    private static int getEVYieldForStat(JsonObject species, String statKey) {
        // Controlla se la specie ha evYield
        if (!species.has("evYield") && !species.has("ev_yield")) {
            return 0;
        }
        
        // When both spellings are present, "evYield" wins and "ev_yield" is ignored.
        JsonObject evYield = species.has("evYield") ? 
            species.getAsJsonObject("evYield") : 
            species.getAsJsonObject("ev_yield");
        
        // Mappa le chiavi possibili
        String[] jsonKeys;
        switch (statKey) {
            case "HP" -> jsonKeys = new String[]{"hp", "HP"};
            case "ATK" -> jsonKeys = new String[]{"atk", "attack", "Attack"};
            case "DEF" -> jsonKeys = new String[]{"def", "defence", "defense", "Defence", "Defense"};
            // The spelling "special_attack" appears twice; the second check can never match where
            // the first did not.
            case "SPA" -> jsonKeys = new String[]{"spa", "special_attack", "spatk", "SpAtk", "special_attack"};
            case "SPD" -> jsonKeys = new String[]{"spd", "special_defence", "special_defense", "spdef", "SpDef"};
            case "SPE" -> jsonKeys = new String[]{"spe", "speed", "Speed"};
            // An unknown stat key gives an empty key list, so every species yields 0 and is left
            // out of the result.
            default -> jsonKeys = new String[]{};
        }
        
        for (String key : jsonKeys) {
            if (evYield.has(key)) {
                try {
                    // The first key that is present and reads as an int wins; a value that is not
                    // a number is skipped and the next spelling is tried.
                    return evYield.get(key).getAsInt();
                } catch (Exception e) {
                    // ignora
                }
            }
        }
        
        return 0;
    }
    
    private static String getDisplayName(String speciesId) {
        // speciesId potrebbe essere già un ResourceLocation completo (es: "cobblemon:corviknight")
        // o solo il nome della specie (es: "corviknight")
        if (speciesId == null || speciesId.isBlank()) {
            return speciesId;
        }
        
        // An id with a colon is parsed as given and may come back null if it is malformed; a bare
        // name is placed under the "cobblemon" namespace.
        class_2960 rl = speciesId.contains(":") 
            ? class_2960.method_12829(speciesId)
            : class_2960.method_60655("cobblemon", speciesId);
            
        if (rl == null) {
            return speciesId;
        }
        Species sp = PokemonSpecies.INSTANCE.getByIdentifier(rl);
        // Falls back to the raw id when the species is not registered, so the list never shows an
        // empty name.
        return sp == null ? speciesId : sp.getTranslatedName().getString();
    }
    
    /**
     * Resetta la cache.
     */
    public static void clearCache() {
        CACHE.clear();
    }
}
