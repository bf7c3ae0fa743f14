/*
 * Opens the species detail page for a species under several spellings and checks its sections:
 * types, stats, abilities, evolutions, spawns with biome tags and presets, drops from the species
 * file and from a loot table, moves and encounter counts. Setup writes bulbasaur and ivysaur with
 * their spawn pool, loot table, biome tag and preset, uses French-style lang names so display
 * names differ from ids, puts the player in a forest biome, and records two encounters and one
 * defeat. The remaining tests check that opening a page records it in the store's history, that
 * the star texture adds and removes a favourite, and that an evolution line opens a second page
 * which Escape closes back to the first.
 */
package com.telvaza.client.ui;

import com.telvaza.GameDir;
import com.telvaza.Ui;
import com.telvaza.client.tracking.PokemonEncounterTracker;
import com.telvaza.data.TropiDefaultsLoader;
import com.telvaza.data.TropiIndex;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TelvaZaDetailScreenTest {
    @TempDir static Path dir;
    static class_310 client;

    @BeforeAll
    static void game() throws Exception {
        // All species data sits in one Cobblemon data folder, with species files under a
        // generation subfolder.
        String c = "mods/cobblemon/data/cobblemon/";
        GameDir.write(dir,
                c + "species/generation1/bulbasaur.json", "{\"name\":\"Bulbasaur\",\"primaryType\":\"grass\",\"secondaryType\":\"poison\","
                        + "\"baseStats\":{\"hp\":45,\"attack\":49},\"abilities\":[\"overgrow\",\"h:chlorophyll\"],"
                        + "\"evolutions\":[{\"result\":\"ivysaur\",\"variant\":\"level_up\",\"requirements\":[{\"variant\":\"level\",\"minLevel\":16}]}],"
                        + "\"drops\":{\"entries\":[{\"item\":\"minecraft:wheat_seeds\",\"quantityRange\":\"1-2\",\"percentage\":50}]},"
                        + "\"moves\":[\"1:tackle\",\"egg:growl\"]}",
                c + "species/generation1/ivysaur.json", "{\"name\":\"Ivysaur\",\"primaryType\":\"grass\",\"preEvolution\":\"bulbasaur\"}",
                c + "spawn_pool_world/bulbasaur.json", "{\"spawns\":[{\"pokemon\":\"bulbasaur\",\"bucket\":\"common\",\"level\":\"5-32\","
                        + "\"context\":\"grounded\",\"presets\":[\"treetop\"],"
                        + "\"condition\":{\"timeRange\":\"day\",\"biomes\":[\"#cobblemon:is_forest\",\"minecraft:plains\"]}},"
                        + "{\"pokemon\":\"ivysaur\",\"bucket\":\"rare\"}]}",
                c + "loot_table/entities/bulbasaur.json", "{\"pools\":[{\"conditions\":[{\"condition\":\"minecraft:random_chance\",\"chance\":0.25}],"
                        + "\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:apple\",\"functions\":[{\"function\":\"minecraft:set_count\",\"count\":2}]},{\"name\":\"minecraft:stick\",\"weight\":1}]}]}",
                c + "tags/worldgen/biome/is_forest.json", "{\"values\":[\"minecraft:forest\",\"minecraft:birch_forest\"]}",
                c + "spawn_detail_presets/treetop.json", "{\"condition\":{\"neededNearbyBlocks\":[\"minecraft:oak_log\",\"minecraft:vine\"]}}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{"
                        + "\"cobblemon.species.bulbasaur.name\":\"Bulbizarre\",\"cobblemon.species.ivysaur.name\":\"Herbizarre\","
                        + "\"type.cobblemon.grass\":\"Plante\",\"item.minecraft.wheat_seeds\":\"Wheat Seeds\","
                        + "\"item.minecraft.apple\":\"Apple\",\"item.minecraft.oak_log\":\"Oak Log\","
                        + "\"ability.cobblemon.overgrow.desc\":\"Boosts Grass moves.\",\"telvaza.biome.forest\":\"Woods\","
                        + "\"screen.telvaza.detail.stat.hp\":\"HP\",\"screen.telvaza.detail.stat.total\":\"Total\","
                        + "\"screen.telvaza.detail.hidden\":\"Hidden\",\"screen.telvaza.detail.level\":\"Lv. %s\","
                        + "\"screen.telvaza.detail.not_found\":\"No species named %s\",\"screen.telvaza.detail.preset\":\"Near %s:\","
                        + "\"screen.telvaza.detail.evolves_from\":\"Evolves from %s\",\"screen.telvaza.detail.encountered\":\"Encountered: %s\","
                        + "\"screen.telvaza.detail.defeated\":\"Defeated: %s\",\"telvaza.evo.level\":\"Level\","
                        + "\"telvaza.context.grounded\":\"Grounded\",\"screen.telvaza.detail.here\":\"(here)\",\"telvaza.time.day\":\"Day\"}");
        GameDir.zip(dir, c + "showdown.zip", "data/moves.js", "exports.Moves = {\n"
                + "  tackle: {basePower: 40, category: \"Physical\", type: \"Normal\"},\n"
                + "  growl: {basePower: 0, category: \"Status\", type: \"Normal\"}\n};\n");
        client = GameDir.start(dir);
        // A large window, so every section of the page is drawn and can be read from the frame.
        client.method_22683().setSize(1920, 1080, 1);
        TropiDefaultsLoader.loadCobblemonDefaults();
        client.joinWorld("w");
        // The player's biome is minecraft:forest, which the is_forest tag contains, so that tag's
        // row is marked "(here)".
        client.field_1687.setBiome(class_2960.method_60655("minecraft", "forest"));
        // Two encounters and one defeat, shown as "Encountered: 2" and "Defeated: 1".
        for (int i = 0; i < 2; i++) PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:bulbasaur", false, false);
        PokemonEncounterTracker.markDefeated(UUID.randomUUID(), "cobblemon:bulbasaur");
    }

    static class_332 frame() { return Ui.frame(client); }

    /**
     * Clicks the first drawn texture whose path contains `name`, such as the empty or filled star.
     */
    static void clickTexture(String name) {
        Ui.clickOn(client, frame().drawn().stream().filter(d -> d.kind().equals("texture") && d.text().contains(name)).findFirst().orElseThrow());
    }

    @Test
    void pageByNameMisspeltNameOrIdShowsItsSectionsAndUnknownNamesNone() {
        List<String> first = null;
        // The lang name, a misspelling of it and the id must all render exactly the same page.
        for (String q : List.of("Bulbizarre", "bulbizare", "cobblemon:bulbasaur")) {
            client.method_1507(new TelvaZaDetailScreen(q, null));
            List<String> t = frame().texts();
            if (first == null) first = t;
            assertEquals(first, t, q);
        }
        assertEquals(List.of("Bulbizarre", "Cobblemon", "Plante", "Poison"), first.subList(0, 4));
        // Total 94 is 45 + 49; the tag row lists its biomes sorted, the preset translates oak_log
        // but keeps the vine id, which has no lang entry, and the wheat seeds show the 50% from
        // the species' own drops.
        assertTrue(first.containsAll(List.of("HP: 45", "Total: 94", "- Overgrow", "  Boosts Grass moves.", "- Chlorophyll (Hidden)",
                "- Herbizarre (Level, 16)", "- Common · Lv. 5-32 · Grounded · Day", "  Woods (here)", "    minecraft:birch_forest, minecraft:forest",
                "  Plains", " Near treetop: Oak Log · minecraft:vine", "- Wheat Seeds x1-2 · 50.0%", "- Apple x2 · 12.5%", "- minecraft:stick x1 · 12.5%",
                "- 1: Tackle · Normal · 40", "- egg: Growl · Normal", "Encountered: 2", "Defeated: 1")), String.join("\n", first));
        // the ivysaur spawn is not bulbasaur's
        assertFalse(first.stream().anyMatch(s -> s.startsWith("- Rare")));
        // Item icons are drawn in the order preset block, species drop, loot table drop.
        assertEquals(List.of("1 minecraft:oak_log", "1 minecraft:wheat_seeds", "2 minecraft:apple"),
                frame().drawn().stream().filter(d -> d.kind().equals("item")).map(class_332.Drawn::text).toList());

        List<String> history = TelvaZaCommons.ClientStore.load().recentHistory();
        client.method_1507(new TelvaZaDetailScreen("Pikachu", null));
        List<String> t = frame().texts();
        assertTrue(t.contains("No species named Pikachu"), String.join("\n", t));
        assertFalse(t.contains("Encountered: 2"));
        // An unknown name shows the not-found line, no encounter counts, and leaves the history
        // unchanged.
        assertEquals(history, TelvaZaCommons.ClientStore.load().recentHistory());

        // a species of the registry that the index lacks is still found as typed
        TropiIndex.INSTANCE.clear();
        client.method_1507(new TelvaZaDetailScreen("cobblemon:bulbasaur", null));
        TropiDefaultsLoader.loadCobblemonDefaults();
        assertEquals(List.of("Bulbizarre", "Cobblemon"), frame().texts().subList(0, 2));
    }

    @Test
    void starAddsAndRemovesTheFavouriteAndThePageLeadsTheHistory() {
        client.method_1507(new TelvaZaDetailScreen("herbizarre", null));
        // Opening a page by lang name puts that species' id at the head of the history.
        assertEquals("cobblemon:ivysaur", TelvaZaCommons.ClientStore.load().recentHistory().get(0));
        // The star shows the empty texture when the species is not a favourite and the filled one
        // after it has been added, so the same clicks add and then remove it.
        clickTexture("star_empty");
        assertTrue(TelvaZaCommons.ClientStore.load().isFavorite("cobblemon:ivysaur"));
        clickTexture("star_filled");
        assertFalse(TelvaZaCommons.ClientStore.load().isFavorite("cobblemon:ivysaur"));
    }

    @Test
    void evolutionLineOpensThatPageWhoseCloseReturnsToTheFirst() {
        TelvaZaDetailScreen first = new TelvaZaDetailScreen("bulbasaur", null);
        client.method_1507(first);
        // Clicking the evolution line opens a new page for ivysaur, which shows what it evolves
        // from and the level condition.
        Ui.clickOn(client, Ui.text(frame(), "- Herbizarre (Level, 16)"));
        assertNotSame(first, client.field_1755);
        List<String> t = frame().texts();
        assertEquals("Herbizarre", t.get(0));
        assertTrue(t.containsAll(List.of("Evolves from Bulbizarre", "  Level : 16")), String.join("\n", t));
        assertEquals("cobblemon:ivysaur", TelvaZaCommons.ClientStore.load().recentHistory().get(0));

        // Key 256 closes the ivysaur page and returns to the same first screen instance; pressing
        // it again there leaves no screen open.
        client.field_1755.method_25404(256, 0, 0);
        assertSame(first, client.field_1755);
        assertEquals("Bulbizarre", frame().texts().get(0));
        client.field_1755.method_25404(256, 0, 0);
        assertNull(client.field_1755);
    }
}
