/*
 * Writes five generation-one species files and a lang file of translated names, then loads the
 * Cobblemon defaults once for the whole class. It then checks resolve in two groups: exact
 * translated names, ids and prefixes in one test, and in the other, misspellings within a small
 * edit distance and inputs that must give null.
 */
package com.telvaza.search;

import com.telvaza.GameDir;
import com.telvaza.data.TropiDefaultsLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.telvaza.search.FuzzySpeciesResolver.resolve;
import static org.junit.jupiter.api.Assertions.*;

class FuzzySpeciesResolverTest {
    @TempDir static Path dir;

    @BeforeAll
    static void game() throws Exception {
        String s = "mods/cobblemon/data/cobblemon/species/";
        GameDir.write(dir,
                s + "generation1/bulbasaur.json", "{\"name\":\"Bulbasaur\"}",
                s + "generation1/ivysaur.json", "{\"name\":\"Ivysaur\"}",
                s + "generation1/mew.json", "{\"name\":\"Mew\"}",
                s + "generation1/mewtwo.json", "{\"name\":\"Mewtwo\"}",
                s + "generation1/charmander.json", "{\"name\":\"Charmander\"}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{"
                        + "\"cobblemon.species.bulbasaur.name\":\"Bulbizarre\","
                        + "\"cobblemon.species.ivysaur.name\":\"Herbizarre\","
                        + "\"cobblemon.species.mew.name\":\"Mew\","
                        + "\"cobblemon.species.mewtwo.name\":\"Mewtwo\","
                        + "\"cobblemon.species.charmander.name\":\"Salamèche\"}");
        GameDir.start(dir);
        TropiDefaultsLoader.loadCobblemonDefaults();
    }

    @Test
    void exactNamesAndIdsThenPrefixes() {
        // translated names, ignoring case, accents, spaces and dashes
        assertEquals("cobblemon:bulbasaur", resolve("BULBIZARRE"));
        // Lowercased, with the accent, spaces and dash dropped, this becomes salameche, the same
        // as Salamèche treated the same way.
        assertEquals("cobblemon:charmander", resolve(" Sala-mè CHE"));
        // bare and full ids; an id already resolved resolves to itself
        assertEquals("cobblemon:ivysaur", resolve("ivysaur"));
        assertEquals("cobblemon:ivysaur", resolve("cobblemon:ivysaur"));
        // an exact name wins over a longer one it starts
        assertEquals("cobblemon:mew", resolve("Mew"));
        // Mew matched exactly above although it also starts Mewtwo; mewt starts only Mewtwo.
        assertEquals("cobblemon:mewtwo", resolve("mewt"));
        // Prefixes are matched against translated names too: herbi starts Herbizarre.
        assertEquals("cobblemon:ivysaur", resolve("herbi"));
        assertEquals("cobblemon:charmander", resolve("Sala-me"));
    }

    @Test
    void misspeltNamesWithinASmallDistanceElseNull() {
        assertEquals("cobblemon:bulbasaur", resolve("bulbizare"));
        // bulbazaur is far from Bulbizarre but one substitution from the id bulbasaur, so ids are
        // fuzzy-matched as well as names.
        assertEquals("cobblemon:bulbasaur", resolve("bulbazaur"));
        assertEquals("cobblemon:mewtwo", resolve("mewtwu"));
        // too far for the length: 2 edits in 6 characters, 1 in 3
        assertNull(resolve("mewtow"));
        assertNull(resolve("mex"));
        assertNull(resolve("pikachu"));
        // No letters are left once spaces and dashes are dropped.
        assertNull(resolve(" - "));
    }
}
