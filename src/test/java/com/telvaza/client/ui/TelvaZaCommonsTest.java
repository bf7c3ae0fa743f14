/*
 * Checks the shared client helpers: name lookups through the lang file with fallbacks for missing
 * keys, parsing of item stacks and evolution condition text, the client settings store and its
 * JSON file, the species autocomplete, and the clickable chip and button widgets. A single game
 * directory is set up once with seven empty species files and a lang file, then the client is
 * started. The store test writes and reloads the store's file in the config directory, so its
 * later steps depend on the saves made earlier in the same method. The widget test hosts all five
 * widgets in one screen and checks the exact log of callbacks fired by a series of clicks.
 */
package com.telvaza.client.ui;

import com.google.gson.JsonParser;
import com.telvaza.GameDir;
import com.telvaza.Ui;
import com.telvaza.client.ui.TelvaZaCommons.*;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TelvaZaCommonsTest {
    /**
     * One game directory for the whole class; the species files exist only so the ids can be
     * found, and their contents are empty objects.
     */
    @TempDir static Path dir;
    static class_310 mc;

    @BeforeAll
    static void game() throws Exception {
        String sp = "mods/cobblemon/data/cobblemon/species/";
        for (String s : List.of("bulbasaur", "ivysaur", "mew", "mewtwo", "sandshrew", "sandslash", "venusaur"))
            GameDir.write(dir, sp + s + ".json", "{}");
        StringBuilder names = new StringBuilder();
        // Builds one lang entry per species, keyed by its lowercased id, each followed by a comma
        // so the fixed entries below continue the same JSON object.
        for (String s : List.of("Bulbasaur", "Ivysaur", "Mew", "Mewtwo", "Sandshrew", "Sandslash", "Venusaur"))
            names.append("\"cobblemon.species.").append(s.toLowerCase()).append(".name\":\"").append(s).append("\",");
        GameDir.write(dir, "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{" + names
                + "\"cobblemon.move.thunder_punch\":\"ThunderPunch\","
                + "\"ability.cobblemon.overgrow.name\":\"Overgrow\",\"cobblemon.ability.overgrow.desc\":\"Grass boost\","
                + "\"type.cobblemon.fire\":\"Fire\",\"item.minecraft.apple\":\"Apple\","
                + "\"telvaza.evo.level\":\"Level\",\"telvaza.evo.friendship\":\"Friendship\",\"telvaza.evo.time_range\":\"Time\","
                + "\"telvaza.time.night\":\"night\",\"telvaza.evo.biome\":\"Biome\",\"telvaza.evo.move\":\"Move\","
                + "\"telvaza.evo.has_move_type\":\"Knows a %s move\",\"telvaza.type.fire\":\"Fire\","
                + "\"telvaza.evo.context\":\"In %s\",\"telvaza.context.water\":\"water\"}");
        mc = GameDir.start(dir);
    }

    @Test
    void translatesThroughTheLangFilesWithFallbacks() {
        assertEquals("Bulbasaur", TelvaZaCommons.translateSpeciesId("bulbasaur"));
        assertEquals("Bulbasaur", TelvaZaCommons.translateSpeciesId("cobblemon:bulbasaur"));
        // An id with no lang entry comes back as given, including one with a namespace and
        // capitals.
        assertEquals("missingno", TelvaZaCommons.translateSpeciesId("missingno"));
        assertEquals("Bad:Id", TelvaZaCommons.translateSpeciesId("Bad:Id"));
        // A display name is not accepted as a species id.
        assertNull(TelvaZaCommons.speciesFromAnyId("Bulbasaur"));
        assertEquals("[]", TelvaZaCommons.localizedTypesFromApi("Mew Two"));
        // The move lookup trims, lowercases and joins words with "_" to find the lang key; when no
        // key exists, the id is split on "_" and each word capitalized, so "vine__whip" becomes
        // "Vine Whip".
        assertEquals("ThunderPunch", TelvaZaCommons.translateMoveId(" Thunder Punch "));
        assertEquals("Vine Whip", TelvaZaCommons.translateMoveId("vine__whip"));
        assertEquals("Overgrow", TelvaZaCommons.translateAbilityId("overgrow"));
        assertEquals("Chlorophyll", TelvaZaCommons.translateAbilityId("chlorophyll"));
        // The ability description is found from the display name as well; an ability with no
        // description key gives an empty string.
        assertEquals("Grass boost", TelvaZaCommons.translateAbilityDesc("Overgrow"));
        assertEquals("", TelvaZaCommons.translateAbilityDesc("chlorophyll"));
        assertEquals("Fire", TelvaZaCommons.translateTypePath("type.cobblemon.fire"));
        assertEquals("Ghost", TelvaZaCommons.translateTypePath("cobblemon:ghost"));
        // primaryType and secondaryType win over the "types" array, which is used only when
        // primaryType is empty.
        assertEquals("Fire, Ghost", TelvaZaCommons.localizedTypesFromJsonOrApi(
                JsonParser.parseString("{\"primaryType\":\"fire\",\"secondaryType\":\"ghost\",\"types\":[\"ice\"]}").getAsJsonObject(), "x"));
        assertEquals("Fire", TelvaZaCommons.localizedTypesFromJsonOrApi(
                JsonParser.parseString("{\"primaryType\":\"\",\"types\":[\"fire\"]}").getAsJsonObject(), "x"));
        assertEquals("Apple", TelvaZaCommons.translateItemId("minecraft:apple"));
        assertEquals("telvaza:none", TelvaZaCommons.translateItemId("telvaza:none"));
        // Item ids inside text are replaced by their names, and the comma after the id is dropped.
        assertEquals("Apple x2", TelvaZaCommons.replaceItemIdsWithNames("minecraft:apple, x2"));
        // A count is read from either side of the id, as "3x" before it or "x2" after it; the
        // `telvaza:none` id gives an empty stack.
        assertEquals("3 minecraft:apple", TelvaZaCommons.findStackInRawLine("drop 3x minecraft:apple").toString());
        assertEquals("2 minecraft:apple", TelvaZaCommons.findStackInRawLine("(minecraft:apple) x2 3").toString());
        assertTrue(TelvaZaCommons.findStackInRawLine("x3 telvaza:none").method_7960());
    }

    @Test
    void clientStoreKeepsFavouritesHistoryAndCounterSettings() throws Exception {
        // The store's file in the config directory, overwritten below to test bad input.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("telvaza/telvaza_client.json");
        ClientStore s = ClientStore.load();
        // Counter X defaults to 8 when nothing has been saved.
        assertEquals(8, s.getCounterX());
        // Twenty-six views s0 to s25, then s10 again, which moves s10 to the front instead of
        // adding a second entry.
        for (int i = 0; i < 26; i++) s.recordView("s" + i, null);
        s.recordView("s10", "ignored");
        s.setFavorite("a", true);
        s.setFavorite("b", true);
        s.setFavorite("a", false);
        s.setCounterX(40);
        s.setShowCounters(false);
        s.save();

        ClientStore r = ClientStore.load();
        List<String> hist = r.recentHistory();
        // History holds at most 24 entries, newest first: s10, then s25 down to s11 and s9 down to
        // s2, so s1 and s0 are dropped.
        assertEquals(24, hist.size());
        assertEquals(List.of("s10", "s25", "s24"), hist.subList(0, 3));
        assertEquals("s2", hist.get(23));
        // Favourites set and later unset are removed, leaving only "b".
        assertEquals(List.of("b"), r.favoritesList());
        assertEquals(40, r.getCounterX());
        assertFalse(r.getShowCounters());
        r.keepOnlyHistory(List.of("s25", "s3"));
        // Only the listed ids are kept, in the given order, and the result is saved.
        assertEquals(List.of("s25", "s3"), ClientStore.load().recentHistory());

        // A field of the wrong type falls back to its default while the valid ones are kept.
        Files.writeString(file, "{\"counterX\":5,\"counterY\":\"bad\",\"counterOpacity\":0.5}");
        ClientStore bad = ClientStore.load();
        assertEquals(5, bad.getCounterX());
        assertEquals(8, bad.getCounterY());
        assertEquals(0.5f, bad.getCounterOpacity());
        // A file that is not JSON loads all defaults.
        Files.writeString(file, "not json");
        assertEquals(8, ClientStore.load().getCounterX());
    }

    @Test
    void autoCompleteSuggestsUpToFourAndPicksByArrowsOrClick() {
        AutoCompleteHelper ac = new AutoCompleteHelper();
        ac.updateSuggestions("sa");
        List<String> sa = ac.getSuggestions();
        // Five species contain "sa", but at most four are suggested, and the two whose names start
        // with "sa" come first.
        assertEquals(4, sa.size());
        assertEquals(List.of("cobblemon:sandshrew", "cobblemon:sandslash"), sa.subList(0, 2));

        // Matching ignores case.
        ac.updateSuggestions("MEW");
        assertEquals(List.of("cobblemon:mew", "cobblemon:mewtwo"), ac.getSuggestions());
        assertNull(ac.getSelectedSuggestion());
        // From no selection, the first step selects the first entry; stepping past the last wraps
        // to the first, and stepping back from no selection picks the last.
        ac.selectNext();
        ac.selectNext();
        assertEquals("cobblemon:mewtwo", ac.getSelectedSuggestion());
        ac.selectNext();
        assertEquals("cobblemon:mew", ac.getSelectedSuggestion());
        ac.clearSelection();
        ac.selectPrevious();
        assertEquals("cobblemon:mewtwo", ac.getSelectedSuggestion());

        var g = new net.minecraft.class_332();
        ac.renderSuggestions(g, mc.field_1772, 10, 50, 100, 0, 0);
        // Suggestions are drawn as species names, while the values returned are ids.
        assertEquals(List.of("Mew", "Mewtwo"), g.texts());
        assertEquals("cobblemon:mewtwo", ac.clickSuggestion(Ui.text(g, "Mewtwo").x(), Ui.text(g, "Mewtwo").y(), 10, 50, 100));
        // A point below the two drawn rows selects nothing.
        assertNull(ac.clickSuggestion(10, 50 + 36, 10, 50, 100));
        // A blank query clears the suggestions.
        ac.updateSuggestions("  ");
        assertFalse(ac.hasSuggestions());
    }

    @Test
    void evolutionConditionsAreFormatted() {
        // Known keys are paired as "Label : value", with the value translated where a lang key
        // exists; "biome" with an empty value is left out, has_move_type uses its own sentence
        // with the type name, and the unknown "raining" is kept as it is.
        assertEquals(List.of("Level : 16", "Friendship : 220", "Time : Night", "Move : ThunderPunch",
                        "Knows a Fire move", "raining"),
                TelvaZaCommons.formatEvolutionConditionsAsLines("level, 16, friendship, 220, time, night, biome, , move, thunder_punch, has_move_type, cobblemon:fire, raining"));
        // Inside the parentheses only keys with lang entries are translated; the rest, such as
        // "rain", stay as they are, and a line with no parentheses is returned unchanged.
        assertEquals("- ivysaur (Level, 16, In water, Friendship, rain)",
                TelvaZaCommons.localizeEvolutionConditionLine("- ivysaur (level, 16, context, water, friendship, rain)"));
        assertEquals("ivysaur", TelvaZaCommons.localizeEvolutionConditionLine("ivysaur"));
        assertEquals("bulbasaur", TelvaZaCommons.extractLeadingSpeciesId("- bulbasaur(level, 16)"));
        // The leading id is replaced by its species name, and a name already in place is left
        // alone.
        assertEquals("- Bulbasaur (level 16)", TelvaZaCommons.replaceLeadingSpeciesIdWithName("- bulbasaur (level 16)"));
        assertEquals("- Ivysaur (level 16)", TelvaZaCommons.replaceLeadingSpeciesIdWithName("- Ivysaur (level 16)"));
    }

    @Test
    void chipAndButtonWidgetsActOnClicks() {
        List<String> log = new ArrayList<>();
        var tex = TelvaZaCommons.TEX_CHIP;
        // Widgets sit side by side at x = 0, 20, 40, 60 and 120, so each click below hits exactly
        // one of them.
        ArrowButton arrow = new ArrowButton(0, 0, 16, 48, tex, tex, tex, () -> log.add("arrow"));
        StarButton star = new StarButton(20, 0, 20, 20, tex, tex, tex, v -> log.add("star " + v));
        ShinyButton shiny = new ShinyButton(40, 0, 20, 20, tex, tex, tex, v -> log.add("shiny " + v));
        ChipButton chip = new ChipButton(60, 0, 50, 20, "Fire", () -> log.add("chip"));
        TexturedTextButton text = new TexturedTextButton(120, 0, 92, 20, class_2561.method_43470("Check"), tex, tex, tex, () -> log.add("text"));
        mc.method_1507(new Ui.Host(h -> List.of(arrow, star, shiny, chip, text).forEach(h::add)));

        Ui.click(mc, 5, 5);
        // A press released outside the arrow fires nothing.
        Ui.press(mc, 5, 5);
        mc.field_1755.method_25406(300, 5, 0);   // released outside: no press
        // The star toggles on each click and passes its new state to the callback.
        Ui.click(mc, 25, 5);
        Ui.click(mc, 25, 5);
        Ui.press(mc, 45, 5);
        mc.field_1755.method_25406(300, 5, 0);   // dragged off: no toggle
        Ui.click(mc, 45, 5);
        Ui.click(mc, 65, 5);
        Ui.click(mc, 125, 5);
        chip.field_22763 = false;
        Ui.click(mc, 65, 5);
        // The expected log follows the clicks: one arrow, two star toggles, one shiny toggle after
        // the aborted drag, chip and text once each; the last chip click comes after it was made
        // inactive and logs nothing.
        assertEquals(List.of("arrow", "star true", "star false", "shiny true", "chip", "text"), log);
        assertTrue(shiny.isToggled());
        var g = Ui.frame(mc);
        assertTrue(g.texts().containsAll(List.of("Fire", "Check")), g.texts().toString());
    }
}
