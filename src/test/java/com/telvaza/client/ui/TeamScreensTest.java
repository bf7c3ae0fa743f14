/*
 * Drives the team builder, its slot cards, the slot editor and the slot info screen through the
 * test client's mouse and key handlers at drawn positions, and asserts on drawn texts and on the
 * bank files written to disk. One game directory is built once with two species (sprig, with an
 * Alola form, and zapper), a lang file and a move table; every test then starts from no open
 * screen, no bank files and an empty chat. Helpers render a frame to find where a text was drawn,
 * click its centre, type, or press a key code a given number of times. Banks are seeded as
 * `slot_<n>.json` and read back the same way, so the checks cover what was saved rather than only
 * what is shown.
 */
package com.telvaza.client.ui;

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.telvaza.GameDir;
import com.telvaza.Ui;
import com.telvaza.client.ui.team.TeamSlotCard;
import com.telvaza.client.ui.team.TeamSlotEditorScreen;
import com.telvaza.data.TropiDefaultsLoader;
import com.telvaza.team.data.Team;
import com.telvaza.team.data.TeamRepository;
import com.telvaza.team.data.TeamSlot;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The team builder, its slot cards, the slot editor and the slot info, driven as the game does. */
class TeamScreensTest {
    /**
     * One game directory for the whole class, so bank files survive from test to test unless
     * `noTeams` deletes them.
     */
    @TempDir static Path dir;
    static class_310 client;
    static Path teams;

    @BeforeAll
    static void game() throws Exception {
        // Species files go under Cobblemon's data path; sprig's stats, EV yield, moves, abilities,
        // items and form feed the editor and info assertions below.
        String s = "mods/cobblemon/data/cobblemon/species/";
        GameDir.write(dir,
                s + "sprig.json", "{\"baseStats\":{\"hp\":45,\"attack\":49,\"defence\":49,\"special_attack\":65,"
                        + "\"special_defence\":65,\"speed\":45},\"evYield\":{\"special_attack\":1},"
                        + "\"moves\":[\"1:tackle\",\"tm:swift\"],\"abilities\":[\"overgrow\",\"h:chlorophyll\"],"
                        + "\"items\":[\"leftovers\",\"ghost_item\"],\"forms\":[{\"name\":\"Alola\",\"aspects\":[\"alolan\"],\"moves\":[\"1:tackle\"]}]}",
                s + "zapper.json", "{\"evYield\":{\"speed\":2,\"special_attack\":2},\"moves\":[\"1:swift\"],\"abilities\":[\"static\"]}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{\"cobblemon.species.sprig.name\":\"Sprig\","
                        + "\"cobblemon.species.zapper.name\":\"Zapper\",\"item.cobblemon.leftovers\":\"Leftovers\"}");
        // The move table is read from a `moves.js` inside `showdown.zip`, which supplies the
        // power, type and category shown in the move tooltip.
        GameDir.zip(dir, "mods/cobblemon/data/cobblemon/showdown.zip", "data/moves.js", "exports.Moves = {\n"
                + "  tackle: {accuracy: 100, basePower: 40, category: \"Physical\", type: \"Normal\"},\n"
                + "  swift: {accuracy: true, basePower: 60, category: \"Special\", type: \"Normal\"}\n};\n");
        client = GameDir.start(dir);
        // Card and button positions depend on this window size; the clicks below go to positions
        // taken from rendered frames, not to fixed coordinates.
        client.method_22683().setSize(854, 480, 1);
        client.joinWorld("w");
        // Loads the species index after joining the world; the builder's search and the editor's
        // suggestions resolve names through it.
        TropiDefaultsLoader.loadCobblemonDefaults();
        // Bank files are read from and written to this directory by `TeamRepository`.
        teams = dir.resolve("config/TelvaZa/teams");
    }

    @BeforeEach
    void noTeams() throws Exception {
        // Closes any screen left open by a previous test before its banks are deleted.
        client.method_1507(null);
        // Deletes every file in the banks directory so each test starts with six empty banks; the
        // directory may not exist yet before the first save.
        if (Files.isDirectory(teams)) try (Stream<Path> f = Files.list(teams)) { for (Path p : f.toList()) Files.delete(p); }
        // Chat is cleared so the import and export tests can read the last message and count new
        // ones.
        client.field_1724.messages().clear();
    }

    // ---- the game's input, at drawn positions ----
    static class_332 frame(int mx, int my) {
        class_332 g = new class_332();
        client.field_1755.method_25394(g, mx, my, 0);
        return g;
    }
    static class_332 frame() { return Ui.frame(client); }

    static class_332.Drawn drawn(String text) { return Ui.text(frame(), text); }

    /**
     * A click is a press followed by a release at the same point.
     */
    static void click(double x, double y) {
        client.field_1755.method_25402(x, y, 0);
        // The press can itself close the screen (Back does), so the release is sent only if a
        // screen is still open.
        if (client.field_1755 != null) client.field_1755.method_25406(x, y, 0);
    }

    /**
     * Clicks the centre of a drawn element, so labels of any width are hit inside their box.
     */
    static void click(class_332.Drawn d) { click(d.x() + d.w() / 2.0, d.y() + d.h() / 2.0); }
    static void click(String text) { click(drawn(text)); }

    static void type(String text) { Ui.type(client, text); }

    /**
     * Sends the same key code `times` times to the open screen; in these tests 259 erases one
     * character per press, as "qqqq" followed by four presses and "sr" yields the query "spr".
     */
    static void key(int code, int times) { for (int i = 0; i < times; i++) client.field_1755.method_25404(code, 0, 0); }

    static List<String> texts() { return frame().texts(); }

    /**
     * Reads bank n back from disk, so assertions see what the screens saved.
     */
    static Team slotFile(int n) throws Exception { return TeamRepository.load(teams.resolve("slot_" + n + ".json")); }

    static TeamSlot slot(String species, String nature, String ability, String item, String... moves) {
        TeamSlot t = TeamSlot.empty(1);
        t.speciesId = species; t.natureId = nature; t.abilityId = ability; t.itemId = item;
        // Moves fill the slot's move list from the first position; unlisted positions keep what
        // `TeamSlot.empty` put there.
        for (int i = 0; i < moves.length; i++) t.moves.set(i, moves[i]);
        return t;
    }

    static void bank(int n, String name, TeamSlot... slots) throws Exception {
        Team t = new Team();
        t.teamName = name;
        for (int i = 0; i < slots.length; i++) t.slots.set(i, slots[i]);
        // Saved under the base name `slot_<n>`, the same name the builder's bank n uses.
        TeamRepository.saveAs(t, "slot_" + n);
    }

    @Test
    void builderBanksSearchSwapExportImportDeleteAndClose() throws Exception {
        // Bank 2 holds a one-Pokémon team named Rain; bank 3 is written as the truncated JSON "{"
        // to check that a damaged file opens as an empty bank.
        bank(2, "Rain", slot("cobblemon:zapper", null, null, null));
        Files.writeString(teams.resolve("slot_3.json"), "{");
        client.method_1507(new TeamBuilderScreen());
        List<String> t = texts();
        assertTrue(t.contains("Team 1 / 6"));
        // A new bank shows one "+ Add a Pokémon" placeholder for each of its six slots.
        assertEquals(6, t.stream().filter("+ Add a Pokémon"::equals).count());

        // an unknown species adds nothing; the search box is focused on open
        type("qqqq");
        // Key 257 submits the search; "qqqq" matches no species, so no bank file is written at
        // all.
        key(257, 1);
        assertFalse(Files.exists(teams.resolve("slot_1.json")));
        key(259, 4);
        type("sr");
        key(263, 1); // the arrows move the search box's cursor, not the bank
        type("p");
        key(262, 1);
        // Erasing four characters, typing "sr", moving the cursor one left and typing "p" gives
        // "spr"; the bank header still reads Team 1, which shows that the arrow keys were taken by
        // the search box.
        assertTrue(texts().containsAll(List.of("Team 1 / 6", "spr")));
        key(257, 1);
        type("Zapper");
        key(257, 1);
        // Submitting "spr" then "Zapper" fills the first two slots in that order.
        TeamSlot first = slotFile(1).slots.get(0);
        assertEquals("cobblemon:sprig", first.speciesId);
        // The added Pokémon gets a nature and at least one of its species' moves without the user
        // picking them.
        assertNotNull(first.natureId, "randomized");
        assertTrue(first.moves.contains("tackle") || first.moves.contains("swift"));
        assertEquals("cobblemon:zapper", slotFile(1).slots.get(1).speciesId);
        // Export becomes active once the bank has a Pokémon.
        assertTrue(client.field_1755.method_25396().stream().anyMatch(w -> w.method_25369().getString().equals("Export") && w.field_22763));

        // drag the first card by its grip onto the second
        class_332.Drawn grip = frame().drawn().stream().filter(d -> "≡".equals(d.text())).findFirst().orElseThrow();
        class_332.Drawn target = frame().drawn().stream().filter(d -> d.text() != null && d.text().startsWith("Zapper")).findFirst().orElseThrow();
        // The drag is a press on the grip, one drag event carrying the full offset to the Zapper
        // header, then a release there; afterwards the two card headers have swapped places.
        client.field_1755.method_25402(grip.x() + 2, grip.y() + 2, 0);
        client.field_1755.method_25403(target.x(), target.y(), 0, target.x() - grip.x(), target.y() - grip.y());
        client.field_1755.method_25406(target.x(), target.y(), 0);
        List<String> heads = texts().stream().filter(x -> x.contains("Lv.")).toList();
        assertTrue(heads.get(0).startsWith("Zapper") && heads.get(1).startsWith("Sprig"), heads.toString());

        // the name stays with its bank across the arrows; a damaged bank opens empty
        click("My Team");
        // "My Team" is the default name and has seven characters, so seven erasures empty the name
        // box before "Sun" is typed.
        key(259, 7);
        type("Sun");
        // The next-bank arrow is drawn as a texture, so it is found by its texture path rather
        // than by a label.
        class_332.Drawn next = frame().drawn().stream().filter(d -> d.text() != null && d.text().endsWith("arrow_right.png")).findFirst().orElseThrow();
        click(next);
        assertTrue(texts().containsAll(List.of("Team 2 / 6", "Rain", "Zapper  Lv.50")));
        click(next);
        assertTrue(texts().contains("Team 3 / 6"));
        // Bank 3, the damaged file, shows six empty slots.
        assertEquals(6, texts().stream().filter("+ Add a Pokémon"::equals).count());
        // Two presses of key 263 step back from bank 3 to bank 1, and the typed name Sun is still
        // shown there.
        key(263, 2);
        assertTrue(texts().containsAll(List.of("Team 1 / 6", "Sun")));

        // import with no export; export; delete; import into the first empty bank
        List<class_2561> chat = client.field_1724.messages();
        click("Import");
        assertEquals("No team file to import.", chat.get(chat.size() - 1).getString());
        click("Export");
        // Export writes `export_<team name>.json` into the banks directory, and that file loads
        // back with the same name.
        assertTrue(chat.get(chat.size() - 1).getString().startsWith("Team exported as export_Sun.json in "));
        assertEquals("Sun", TeamRepository.load(teams.resolve("export_Sun.json")).teamName);
        click("Delete");
        assertEquals(6, texts().stream().filter("+ Add a Pokémon"::equals).count());
        // Delete empties bank 1's first slot on disk as well as on screen.
        assertNull(slotFile(1).slots.get(0).speciesId);
        int said = chat.size();
        click("Export"); // nothing to export
        // With an empty bank, Export adds no chat message at all.
        assertEquals(said, chat.size());
        key(262, 1);
        // Key 262 moves to bank 2 (Rain); the import still lands in bank 1, the first empty bank,
        // and the view switches to it.
        click("Import");
        assertEquals("Team imported.", chat.get(chat.size() - 1).getString());
        assertTrue(texts().containsAll(List.of("Team 1 / 6", "Sun")));
        // The imported team is the exported one, with Zapper first because of the earlier drag.
        assertEquals("cobblemon:zapper", slotFile(1).slots.get(0).speciesId);

        // closing saves, the name typed last included
        click("Sun");
        // Three erasures remove "Sun" before "Moon" is typed.
        key(259, 3);
        type("Moon");
        click("Back");
        assertNull(client.field_1755);
        // Back closes the builder and saves the bank, including a name that was still being
        // edited.
        assertEquals("Moon", slotFile(1).teamName);
    }

    @Test
    void cardShowsTheSlotAndOpensEditorOrInfo() throws Exception {
        TeamSlot a = slot("cobblemon:sprig", "adamant", "h:chlorophyll", "cobblemon:leftovers", "tackle");
        // The slot's form, gender, level 42 and shiny flag feed the card header and its model.
        a.formId = "alola"; a.gender = "female"; a.level = 42; a.shiny = true;
        bank(1, "A", a, slot("cobblemon:zapper", null, null, "cobblemon:ghost_item"));
        TeamBuilderScreen builder = new TeamBuilderScreen();
        client.method_1507(builder);
        List<String> t = texts();
        // the header is cut short before the grip and pencil
        assertTrue(t.containsAll(List.of("Sprig (Alola) ♀  Lv…", "Nature: Adamant", "Ability: Chlorophyll",
                "Item: Leftovers", "Item: cobblemon:ghost_item")), t.toString());
        TeamSlotCard card = (TeamSlotCard) builder.method_25396().stream().filter(c -> c instanceof TeamSlotCard).findFirst().orElseThrow();
        // The card's model widget is read by reflection to check the Pokémon it renders.
        Field f = TeamSlotCard.class.getDeclaredField("modelWidget");
        f.setAccessible(true);
        ModelWidget model = (ModelWidget) f.get(card);
        assertEquals("cobblemon:sprig", model.getPokemon().getSpecies().toString());
        // The model carries the shiny aspect and the Alola form's aspect from the species file.
        assertTrue(model.getPokemon().getAspects().containsAll(Set.of("shiny", "alolan")));

        click(frame().drawn().stream().filter(d -> "✎".equals(d.text())).findFirst().orElseThrow());
        assertInstanceOf(TeamSlotEditorScreen.class, client.field_1755);
        // Key 256 closes the editor and returns to the builder instance that opened it, and the
        // info screen does the same.
        key(256, 1);
        assertSame(builder, client.field_1755);
        click("Sprig (Alola) ♀  Lv…");
        assertInstanceOf(TeamSlotInfoScreen.class, client.field_1755);
        key(256, 1);
        assertSame(builder, client.field_1755);
        click("+ Add a Pokémon");
        // Clicking a placeholder of an empty slot leaves the builder as the open screen.
        assertSame(builder, client.field_1755);
    }

    @Test
    void editorWritesTheSlotFromTheSpeciesDataAndDeletes() throws Exception {
        TeamBuilderScreen builder = new TeamBuilderScreen();
        client.method_1507(builder);
        // Opens the editor on the first slot of an empty bank.
        click(frame().drawn().stream().filter(d -> "✎".equals(d.text())).findFirst().orElseThrow());
        click("Species");
        type("spr");
        // After "spr" in the species box, the level box showing 50 is clicked and its two digits
        // are replaced by 60.
        click("50");
        key(259, 2);
        type("60");

        click("Nature");
        type("ada");
        // Key 257 picks the top nature suggestion, and the editor then shows the nature's raised
        // and lowered stats.
        key(257, 1); // the top suggestion
        assertTrue(texts().containsAll(List.of("Adamant", "+Attack / -Sp. Atk")));
        click("Ability");
        type("chl");
        click("Chlorophyll"); // the suggestion row
        click("Held item");
        type("gho"); // not an item: not offered
        // The species lists ghost_item, which is not offered as a held item; no air item label is
        // drawn for it either.
        assertFalse(texts().contains("item.minecraft.air"));
        // Three erasures clear "gho" before "lef" selects Leftovers.
        key(259, 3);
        type("lef");
        key(257, 1);
        click("Move 1");
        type("ta");
        key(257, 1);
        click("Move 2");
        type("t"); // a move chosen in another box is not offered
        // Tackle, already chosen in Move 1, is not suggested again for "t", so it is drawn only
        // once; picking the top suggestion then gives Swift.
        assertEquals(1, texts().stream().filter("Tackle"::equals).count());
        key(257, 1);
        assertTrue(texts().contains("Swift"));
        class_332.Drawn tackle = drawn("Tackle");
        // The tooltip is read by rendering with the mouse over the Tackle label: its first line is
        // the name, the second holds type and category, and the third the power from the move
        // table.
        List<String> tip = frame(tackle.x() + 2, tackle.y() + 2).drawn().stream().filter(d -> d.kind().equals("tooltip")).map(class_332.Drawn::text).toList();
        assertEquals(List.of("Tackle", "Power: 40"), List.of(tip.get(0), tip.get(2)));
        assertTrue(tip.get(1).contains("Normal") && tip.get(1).contains("Physical"), tip.toString());

        // the Alola form offers only Tackle: Swift is dropped
        click("Base form");
        // Switching to the Alola form drops Swift, because that form's move list holds only
        // Tackle.
        assertTrue(texts().containsAll(List.of("Alola", "Tackle")));
        assertFalse(texts().contains("Swift"));
        // Clicking the Male and Normal toggles ends with gender female and shiny set, as the saved
        // slot shows.
        click("Male");
        click("Normal");

        // EVs: 252 + 252 leaves 6 for a third stat; an IV above 31 is not typed
        List<class_332.Drawn> zeros = frame().drawn().stream().filter(d -> "0".equals(d.text())).sorted(Comparator.comparingInt(class_332.Drawn::y)).toList();
        List<class_332.Drawn> evs = zeros.subList(zeros.size() - 6, zeros.size()).stream().sorted(Comparator.comparingInt(class_332.Drawn::x)).toList();
        // Each of the first three EV boxes gets 252, but the 510 total caps the third: 252 + 252 +
        // 6 = 510.
        for (int i = 0; i < 3; i++) { click(evs.get(i)); key(259, 1); type("252"); }
        assertTrue(texts().contains("EVs: 510 / 510"));
        // The sixth "31" sorted by x is the Speed IV; after two erasures "4" is accepted and the
        // "0" is refused, because 40 would exceed 31, so the saved IV is 4.
        List<class_332.Drawn> ivs = frame().drawn().stream().filter(d -> "31".equals(d.text())).sorted(Comparator.comparingInt(class_332.Drawn::x)).toList();
        click(ivs.get(5));
        key(259, 2);
        type("40");

        // Apply writes the slot to the bank file and returns to the builder.
        click("Apply");
        assertSame(builder, client.field_1755);
        TeamSlot s = slotFile(1).slots.get(0);
        assertEquals(List.of("cobblemon:sprig", 60, "adamant", "chlorophyll", "cobblemon:leftovers", "alola", "female", true),
                Arrays.asList(s.speciesId, s.level, s.natureId, s.abilityId, s.itemId, s.formId, s.gender, s.shiny));
        // Only Tackle survives; the Swift chosen under the base form is gone after the switch to
        // Alola.
        assertEquals(Arrays.asList("tackle", null, null, null), s.moves);
        assertEquals(List.of(252, 252, 6, 0, 0, 4), List.of(s.evs.hp, s.evs.atk, s.evs.def, s.evs.spa, s.evs.spd, s.ivs.spe));

        // a species that is not known is not applied: nothing of the slot changes
        click(frame().drawn().stream().filter(d -> "✎".equals(d.text())).findFirst().orElseThrow());
        // The species box shows the saved id; twenty erasures empty it before an unknown name is
        // typed.
        click("cobblemon:sprig");
        key(259, 20);
        type("Zzzqx");
        click("Apply");
        s = slotFile(1).slots.get(0);
        // Applying an unknown species leaves the saved slot as it was, moves included.
        assertEquals(List.of("cobblemon:sprig", "chlorophyll"), Arrays.asList(s.speciesId, s.abilityId));
        assertEquals(Arrays.asList("tackle", null, null, null), s.moves);
        frame();

        click(frame().drawn().stream().filter(d -> "✎".equals(d.text())).findFirst().orElseThrow());
        assertTrue(texts().contains("Sprig"));
        // Remove clears the slot's species on disk and returns to the builder.
        click("Remove");
        assertSame(builder, client.field_1755);
        assertNull(slotFile(1).slots.get(0).speciesId);

        // an empty slot given a species, its IVs left as shown, gets rolled IVs
        click(frame().drawn().stream().filter(d -> "✎".equals(d.text())).findFirst().orElseThrow());
        click("Species");
        type("Zapper");
        click("Apply");
        s = slotFile(1).slots.get(0);
        // With the IVs left at the shown values, applying a new species to an empty slot stores
        // IVs that differ among the stats.
        assertTrue(Stream.of(s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe).distinct().count() > 1, "rolled");
    }

    @Test
    void infoShowsTheSlotWithComputedStatsAndEvSources() throws Exception {
        // Sprig at level 50 with Adamant, 252 EVs in Attack and Speed, and IVs left at 31.
        TeamSlot a = slot("cobblemon:sprig", "adamant", "overgrow", "cobblemon:leftovers", "tackle", "swift");
        a.gender = "male"; a.evs.atk = 252; a.evs.spe = 252;
        bank(1, "A", a);
        TeamBuilderScreen builder = new TeamBuilderScreen();
        client.method_1507(builder);
        click("Sprig ♂  Lv.50");
        class_437 info = client.field_1755;
        assertInstanceOf(TeamSlotInfoScreen.class, info);
        class_332 g = frame();
        assertTrue(g.texts().containsAll(List.of("Sprig ♂  Lv.50", "Nature: Adamant  +Attack / -Sp. Atk", "Ability: Overgrow",
                "Item: Leftovers", "Moves: Tackle, Swift")), g.texts().toString());
        // per stat: base, IV, EV, the stat, EV sources
        assertEquals(List.of("HP", "45", "31", "0", "120"), row(g, "HP"));
        assertEquals(List.of("Attack", "49", "31", "252", "111"), row(g, "Attack"));
        // Sp. Atk (2·65 + 31)·50/100 + 5 = 85, lowered 10% by Adamant to 76; the sources list
        // every species yielding that EV, larger yield first: Zapper +2, then Sprig +1.
        assertEquals(List.of("Sp. Atk", "65", "31", "0", "76", "Zapper +2, Sprig +1"), row(g, "Sp. Atk"));
        assertEquals(List.of("Speed", "45", "31", "252", "97", "Zapper +2"), row(g, "Speed"));
        click("Back");
        assertSame(builder, client.field_1755);
    }

    static List<String> row(class_332 g, String label) {
        // The row is every non-empty plain text drawn at the same y as its label, read left to
        // right.
        int y = g.drawn().stream().filter(d -> label.equals(d.text())).findFirst().orElseThrow().y();
        return g.drawn().stream().filter(d -> d.kind().equals("text") && d.y() == y)
                .sorted(Comparator.comparingInt(class_332.Drawn::x)).map(class_332.Drawn::text).filter(x -> !x.isEmpty()).toList();
    }
}
