package com.telvaza.search;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.telvaza.data.TropiIndex;
import net.minecraft.class_2960;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns what a player typed into the full id of a known species ("cobblemon:bulbasaur"), the
 * form TropiIndex keys use, or null when nothing is close enough.
 */
public final class FuzzySpeciesResolver {
    private FuzzySpeciesResolver() {}

    /**
     * Tiers run in order and the first that finds anything returns, so an exact hit always beats a
     * prefix and a prefix always beats a near spelling.
     */
    public static String resolve(String query) {
        String q = norm(query);
        if (q.isEmpty()) return null;

        // Keys of a species: its full id, the id without namespace and the translated name.
        // Ids are sorted so that ties always go to the same species.
        List<String[]> all = new ArrayList<>();
        for (String id : TropiIndex.INSTANCE.speciesIds().stream().sorted().toList()) {
            // Without a colon c is -1, so the bare-id key is the whole id.
            int c = id.indexOf(':');
            Species sp = PokemonSpecies.INSTANCE.getByIdentifier(class_2960.method_12829(id));
            String name = sp == null ? "" : sp.getTranslatedName().getString();
            all.add(new String[]{id, norm(id), norm(id.substring(c + 1)), norm(name)});
        }

        // 1) exact id or name
        for (String[] k : all)
            for (int i = 1; i < k.length; i++) if (k[i].equals(q)) return k[0];

        // 2) an id or name that starts with the query: the shortest completion wins
        String best = null;
        int bestLen = Integer.MAX_VALUE;
        for (String[] k : all)
            for (int i = 1; i < k.length; i++)
                if (k[i].startsWith(q) && k[i].length() < bestLen) { best = k[0]; bestLen = k[i].length(); }
        if (best != null) return best;

        // 3) the closest name within a small spelling distance: none under 4 characters, 1 up to
        // 7, then 2
        int bestDist = Math.min(2, q.length() / 4) + 1;
        // Starting at 2 leaves the namespaced id out of spelling matches. Example: "pikachi" has 7
        // characters, so distance 1 to "pikachu" is accepted.
        for (String[] k : all)
            for (int i = 2; i < k.length; i++) {
                int d = distance(q, k[i]);
                if (d < bestDist) { best = k[0]; bestDist = d; }
            }
        return best;
    }

    /** Lower case without accents, spaces, dashes or other marks: "Flabébé" -> "flabebe". */
    private static String norm(String s) {
        // Null becomes "", which matches nothing.
        if (s == null) return "";
        // NFD splits accents off their letters; they go with every other non-alphanumeric.
        return Normalizer.normalize(s, Normalizer.Form.NFD).toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /** Levenshtein distance. */
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            // Swapping rows leaves the finished row in prev, which is also what is returned when a
            // is empty.
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }
}
