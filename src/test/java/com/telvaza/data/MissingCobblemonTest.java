/*
 * Loading the Cobblemon defaults from a game directory that holds only another mod's data must
 * leave no species and no spawn entries, even though a stale species was put into the index
 * beforehand.
 */
package com.telvaza.data;

import com.telvaza.GameDir;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MissingCobblemonTest {
    @Test
    void missingCobblemonLeavesTheIndexEmpty(@TempDir Path dir) throws Exception {
        TropiIndex.INSTANCE.putSpecies("cobblemon:stale", new com.google.gson.JsonObject());
        GameDir.start(GameDir.write(dir, "mods/other/data/x.json", "{}"));
        TropiDefaultsLoader.loadCobblemonDefaults();
        assertEquals(0, TropiIndex.INSTANCE.getSpeciesCount());
        assertEquals(0, TropiIndex.INSTANCE.getSpawnEntriesCount());
    }
}
