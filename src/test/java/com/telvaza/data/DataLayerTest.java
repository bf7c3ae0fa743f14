/*
 * Checks the data layer: TropiIndex's species, spawn, loot and move tables, TropiBiomeDetails's
 * tag, block and name lookups, and TropiBiomeRuntime's selector matching. game() writes a small
 * Cobblemon and Minecraft data set plus a showdown.zip into a temporary directory, starts the game
 * and loads it with TropiDefaultsLoader, and every test reads the shared singletons built from it.
 * The overlay hooks are static, so the test that sets them clears them in finally; the runtime
 * test sets client.field_1687 itself, first to null and then to a new class_1937.
 */
package com.telvaza.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvaza.GameDir;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DataLayerTest {
    @TempDir static Path dir;
    static class_310 client;

    @BeforeAll
    static void game() throws Exception {
        String c = "mods/cobblemon/data/";
        // Spawn files come in two shapes, an object holding spawns and a bare array, three entries
        // in all, one naming oddish, which has no species file. is_forest and is_taiga each name
        // the other, and is_forest also has an object entry marked required false.
        GameDir.write(dir,
                c + "cobblemon/species/generation1/bulbasaur.json", "{\"name\":\"Bulbasaur\",\"primaryType\":\"grass\"}",
                c + "cobblemon/species/generation1/ivysaur.json", "{\"name\":\"Ivysaur\"}",
                c + "cobblemon/spawn_pool_world/bulbasaur.json",
                "{\"spawns\":[{\"pokemon\":\"bulbasaur\",\"condition\":{\"biomes\":[\"#cobblemon:is_forest\"]}}]}",
                c + "cobblemon/spawn_pool_world/pair.json", "[{\"pokemon\":\"ivysaur\"},{\"pokemon\":\"oddish\"}]",
                c + "cobblemon/loot_table/pokemon/bulbasaur.json", "{\"pools\":[{\"entries\":[]}]}",
                c + "minecraft/loot_table/chests/ruin.json", "{\"pools\":[]}",
                c + "cobblemon/loot_table/broken.json", "{\"type\":\"no pools\"}",
                c + "cobblemon/tags/worldgen/biome/is_forest.json",
                "{\"values\":[\"minecraft:forest\",\"#cobblemon:is_taiga\",{\"id\":\"minecraft:grove\",\"required\":false}]}",
                c + "cobblemon/tags/worldgen/biome/is_taiga.json", "{\"values\":[\"minecraft:taiga\",\"#cobblemon:is_forest\"]}",
                c + "cobblemon/tags/worldgen/biome/is_desert.json", "{\"values\":[\"minecraft:desert\"]}",
                "mods/minecraft/data/minecraft/tags/block/logs.json", "{\"values\":[\"minecraft:oak_log\",\"#minecraft:stems\"]}",
                "mods/minecraft/data/minecraft/tags/block/stems.json", "{\"values\":[\"minecraft:crimson_stem\"]}",
                c + "cobblemon/spawn_detail_presets/treetop.json",
                "{\"condition\":{\"neededNearbyBlocks\":[\"#minecraft:logs\",\"minecraft:vine\"]},"
                        + "\"anticondition\":{\"neededBaseBlocks\":[\"minecraft:vine\"]}}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{\"telvaza.biome.taiga\":\"Snowy Woods\"}");
        // The keys mix plain names, a quoted Fake Out and a boolean accuracy, all checked in
        // movesComeFromShowdownZip.
        GameDir.zip(dir, "mods/cobblemon/data/cobblemon/showdown.zip", "data/moves.js",
                "exports.Moves = {\n"
                        + "  tackle: {num: 33, accuracy: 100, basePower: 40, category: \"Physical\", name: \"Tackle\", type: \"Normal\", flags: {contact: 1}},\n"
                        + "  swift: {accuracy: true, basePower: 60, category: \"Special\", type: \"Normal\"},\n"
                        + "  \"Fake Out\": {accuracy: 100, basePower: 40, category: \"Physical\", type: \"Normal\"},\n"
                        + "  growl: {accuracy: 100, basePower: 0, category: \"Status\", type: \"Normal\"}\n"
                        + "};\n");
        client = GameDir.start(dir);
        TropiDefaultsLoader.loadCobblemonDefaults();
    }

    @Test
    void loadsSpeciesSpawnsAndLootOfTheCobblemonContainer() {
        TropiIndex idx = TropiIndex.INSTANCE;
        // Two species files were written, so the count is two.
        assertEquals(2, idx.getSpeciesCount());
        assertEquals("grass", idx.getSpecies("cobblemon:bulbasaur").orElseThrow().get("primaryType").getAsString());
        // One entry from bulbasaur.json and two from pair.json; oddish counts even without a
        // species.
        assertEquals(3, idx.getSpawnEntriesCount());
        // loot tables need "pools"; the id is namespace:path under loot_table
        assertEquals(2, idx.getLootCount());
        // The chest table lives under the minecraft namespace, and its id keeps it.
        assertTrue(idx.getLoot("minecraft:chests/ruin").isPresent());
    }

    @Test
    void movesComeFromShowdownZip() {
        TropiIndex idx = TropiIndex.INSTANCE;
        // The quoted key Fake Out comes out as fake_out, lower case with an underscore for the
        // space.
        assertEquals(Set.of("tackle", "swift", "fake_out", "growl"), idx.moveIds());
        // The lookup accepts a namespaced, capitalised id as well as a bare one.
        JsonObject tackle = idx.findMove("cobblemon:Tackle").orElseThrow();
        assertEquals("Normal", tackle.get("type").getAsString());
        assertEquals("Physical", tackle.get("category").getAsString());
        // basePower is exposed under the key power.
        assertEquals(40, tackle.get("power").getAsInt());
        assertEquals(100, tackle.get("accuracy").getAsInt());
        // accuracy: true in moves.js is read as 100.
        assertEquals(100, idx.findMove("swift").orElseThrow().get("accuracy").getAsInt());
        assertTrue(idx.findMove("nothing").isEmpty());
        // a data reload reads the moves again
        TropiDefaultsLoader.loadCobblemonDefaults();
        // Still four after a second load, so the moves are read in again rather than lost.
        assertEquals(4, idx.moveIds().size());
    }

    @Test
    void lookupsAndOverlayHooks() {
        TropiIndex idx = TropiIndex.INSTANCE;
        JsonObject over = JsonParser.parseString("{\"name\":\"Overlay\"}").getAsJsonObject();
        // The species hook replaces bulbasaur and returns null for other ids, which then get the
        // loaded data.
        TropiIndex.setSpeciesOverlayHook(id -> id.endsWith("bulbasaur") ? over : null);
        // The spawn hook receives the loaded list and its result, one entry here, is what the
        // index returns.
        TropiIndex.setSpawnOverlayHook(list -> list.subList(0, 1));
        try {
            assertSame(over, idx.getSpecies("cobblemon:bulbasaur").orElseThrow());
            assertEquals("Ivysaur", idx.getSpecies("cobblemon:ivysaur").orElseThrow().get("name").getAsString());
            assertTrue(idx.getSpecies("cobblemon:mew").isEmpty());
            assertEquals(1, idx.getSpawnEntriesUnsafe().size());
        } finally {
            // Reset in finally because the hooks are static, so a failed assert can't leave them
            // set for other tests.
            TropiIndex.setSpeciesOverlayHook(null);
            TropiIndex.setSpawnOverlayHook(null);
        }
        // With the hook cleared, all three entries come back.
        assertEquals(3, idx.getSpawnEntriesUnsafe().size());
        JsonObject loot = idx.getLoot("cobblemon:pokemon/bulbasaur").orElseThrow();
        // The full loot id, a bare name and an upper-case namespaced name all lead to the same
        // pokemon/bulbasaur table.
        assertSame(loot, idx.findLootForSpecies("cobblemon:pokemon/bulbasaur").orElseThrow());
        assertSame(loot, idx.findLootForSpecies("bulbasaur").orElseThrow());
        assertSame(loot, idx.findLootForSpecies("COBBLEMON:Bulbasaur").orElseThrow());
        // ivysaur has a species but no loot table.
        assertTrue(idx.findLootForSpecies("ivysaur").isEmpty());
    }

    @Test
    void biomeTagsResolveNestedTagsBlocksGroupsAndNames() {
        TropiBiomeDetails d = TropiBiomeDetails.INSTANCE;
        // grove comes from the object entry and taiga from the nested is_taiga; is_taiga's
        // reference back to is_forest adds nothing more.
        assertEquals(List.of("minecraft:forest", "minecraft:grove", "minecraft:taiga"),
                TropiBiomeDetails.linesForTag("cobblemon:is_forest"));
        // An unknown tag yields the single line …, not an empty list.
        assertEquals(List.of("…"), TropiBiomeDetails.linesForTag("#cobblemon:is_unknown"));
        // All three biomes fall under one group named Forest.
        assertEquals(Map.of("Forest", List.of("minecraft:forest", "minecraft:grove", "minecraft:taiga")),
                d.groupsForTag("#cobblemon:is_forest"));
        assertEquals("Overworld", TropiBiomeDetails.displayGroupNameForTag("#minecraft:overworld"));
        // overworld gets a group name, but with no tag file here its lines are just ….
        assertEquals(List.of("…"), TropiBiomeDetails.linesForTag("#minecraft:overworld"));
        // logs resolves its nested stems tag into that tag's blocks.
        assertEquals(Set.of("minecraft:oak_log", "minecraft:crimson_stem"), d.resolveBlocksForTag("#minecraft:logs"));
        assertEquals(Set.of("minecraft:oak_log", "minecraft:crimson_stem", "minecraft:vine"),
                Set.copyOf(d.getBlocksForPreset("treetop")));
        // Set.copyOf would hide a duplicate, so this size check shows vine, named in both the
        // condition and the anticondition, is listed once.
        assertEquals(3, d.getBlocksForPreset("treetop").size());
        // An unknown preset gives an empty list.
        assertTrue(d.getBlocksForPreset("none").isEmpty());
        // The name comes from the telvaza.biome.taiga lang entry written in game().
        assertEquals("Snowy Woods", d.localizedTagName("#cobblemon:is_taiga"));
        // No lang entry for this tag is written here, yet a name is still returned.
        assertEquals("Tropical Island", d.localizedTagName("#cobblemon:is_tropical_island"));
        assertEquals("Overworld", d.localizedTagName("world:overworld"));
    }

    @Test
    void runtimeMatchesBiomesAndWorldOnlyWithAWorld() {
        // With no class_1937 set, neither lookup matches.
        client.field_1687 = null;
        assertNull(TropiBiomeRuntime.normalizeToTag("is_forest"));
        assertFalse(TropiBiomeRuntime.worldMatchesSelector("world:overworld"));

        client.field_1687 = new class_1937(class_2960.method_60655("minecraft", "overworld"));
        // A bare #is_forest is read in the cobblemon namespace.
        class_2960 tag = TropiBiomeRuntime.normalizeToTag("#is_forest");
        assertEquals("cobblemon:is_forest", tag.toString());
        // Even with a world set, is_jungle has no tag file, so null comes back.
        assertNull(TropiBiomeRuntime.normalizeToTag("is_jungle"));

        var biomes = client.field_1687.method_30349().<class_1959>method_30530(net.minecraft.class_7924.field_41236);
        class_6880<class_1959> taiga = biomes.method_40270()
                .filter(e -> e.key().method_29177().toString().equals("minecraft:taiga")).findFirst().orElseThrow();
        // Taiga matches is_forest only through the nested is_taiga tag.
        assertTrue(TropiBiomeRuntime.biomeMatchesSelector(taiga, "cobblemon:is_forest"));
        assertFalse(TropiBiomeRuntime.biomeMatchesSelector(taiga, "#cobblemon:is_desert"));
        assertTrue(TropiBiomeRuntime.biomeMatchesSelector(taiga, "minecraft:taiga"));
        // Plain biome ids are compared case-sensitively.
        assertFalse(TropiBiomeRuntime.biomeMatchesSelector(taiga, "Minecraft:Taiga"));
        assertFalse(TropiBiomeRuntime.biomeMatchesSelector(taiga, "minecraft:desert"));

        // The world set above is the overworld, so of the two selectors only that one matches.
        assertTrue(TropiBiomeRuntime.worldMatchesSelector("world:overworld"));
        assertFalse(TropiBiomeRuntime.worldMatchesSelector("world:the_nether"));
    }
}
