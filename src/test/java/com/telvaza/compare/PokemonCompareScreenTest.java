/*
 * Drives the species compare screen and its battle simulator against three species, a lang file
 * and a moves.js in showdown.zip, all written to a temporary game directory in game(). Each step
 * draws a frame into a new class_332, finds text among its recorded draws, and clicks or types at
 * the middle of that text, so the lang strings double as handles on fields and buttons. Stats,
 * matchups, move counts and models are read back per side by splitting the drawn texts at the 640
 * px midline and slicing between known labels. The simulator is also called directly for its error
 * and tie results.
 */
package com.telvaza.compare;

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.telvaza.GameDir;
import com.telvaza.client.ui.compare.BattleSimulator;
import com.telvaza.client.ui.compare.PokemonCompareScreen;
import com.telvaza.data.TropiDefaultsLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PokemonCompareScreenTest {
    @TempDir static Path dir;
    static class_310 client;
    /**
     * An anonymous class_437, used only as the screen to return to and compared by identity.
     */
    static final class_437 parent = new class_437(class_2561.method_43470("parent")) {};

    @BeforeAll
    static void game() throws Exception {
        String s = "mods/cobblemon/data/cobblemon/species/generation1/";
        // Charmander has a move list mixing level, tm and egg entries, a repeated ember and one
        // entry without a colon; Ivysaur has no moves at all.
        GameDir.write(dir,
                s + "charmander.json", "{\"primaryType\":\"fire\",\"baseStats\":{\"hp\":39,\"attack\":52,\"defence\":43,"
                        + "\"special_attack\":60,\"special_defence\":50,\"speed\":65},"
                        + "\"moves\":[\"1:scratch\",\"1:ember\",\"7:ember\",\"tm:growl\",\"egg:unknown\",\"nocolon\"]}",
                s + "bulbasaur.json", "{\"primaryType\":\"grass\",\"secondaryType\":\"poison\",\"baseStats\":{\"hp\":45,"
                        + "\"attack\":49,\"defence\":49,\"special_attack\":65,\"special_defence\":65,\"speed\":45},"
                        + "\"moves\":[\"1:tackle\",\"3:vinewhip\",\"tm:sludgebomb\"]}",
                s + "ivysaur.json", "{\"primaryType\":\"grass\",\"secondaryType\":\"poison\",\"baseStats\":{\"hp\":60,"
                        + "\"attack\":62,\"defence\":63,\"special_attack\":80,\"special_defence\":80,\"speed\":60}}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{"
                        + "\"cobblemon.species.charmander.name\":\"Salam\u00e8che\",\"cobblemon.species.bulbasaur.name\":\"Bulbasaur\","
                        + "\"cobblemon.species.ivysaur.name\":\"Ivysaur\",\"ui.compare.bst_fmt\":\"BST %s\","
                        + "\"ui.compare.moves.total_fmt\":\"%s moves: %s phys, %s spec, %s status\",\"ui.compare.moves.stab_fmt\":\"%s STAB\","
                        + "\"ui.compare.immunities\":\"Immune\",\"ui.compare.resists_quarter_half\":\"Resists\","
                        + "\"ui.compare.weaknesses_two_four\":\"Weak\",\"ui.compare.weak_to\":\"Weak to:\","
                        + "\"battle.sim.final_score\":\"%s %s - %s %s\",\"battle.sim.winner_by\":\"%s wins by %s\"}");
        // Moves are read from data/moves.js inside this zip; egg:unknown has no entry here.
        GameDir.zip(dir, "mods/cobblemon/data/cobblemon/showdown.zip", "data/moves.js", "exports.Moves = {\n"
                + "  scratch: {basePower: 40, category: \"Physical\", type: \"Normal\"},\n"
                + "  ember: {basePower: 40, category: \"Special\", type: \"Fire\"},\n"
                + "  growl: {basePower: 0, category: \"Status\", type: \"Normal\"},\n"
                + "  tackle: {basePower: 40, category: \"Physical\", type: \"Normal\"},\n"
                + "  vinewhip: {basePower: 45, category: \"Physical\", type: \"Grass\"},\n"
                + "  sludgebomb: {basePower: 90, category: \"Special\", type: \"Poison\"}\n};\n");
        client = GameDir.start(dir);
        // A width of 1280 puts the midline that side() splits on at 640 px.
        client.method_22683().setSize(1280, 960, 1);
        TropiDefaultsLoader.loadCobblemonDefaults();
    }

    /** A key as the game shows it, with whichever lang files are loaded. */
    static String tr(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }

    /**
     * The six texts of the matchups block in drawn order, each label followed by its count as a
     * string.
     */
    static List<String> counts(int immune, int resists, int weak) {
        return List.of(tr("ui.compare.immunities"), "" + immune, tr("ui.compare.resists_quarter_half"), "" + resists,
                tr("ui.compare.weaknesses_two_four"), "" + weak);
    }

    static class_332 frame() {
        // A new class_332 per frame, so each holds only that frame's draws.
        class_332 g = new class_332();
        client.field_1755.method_25394(g, 0, 0, 0);
        return g;
    }

    static class_332.Drawn at(class_332 g, String text) {
        // reduce keeps the last match, so the later of repeated draws wins; a missing text fails
        // with the text as message.
        return g.drawn().stream().filter(d -> text.equals(d.text())).reduce((a, b) -> b).orElseThrow(() -> new AssertionError(text));
    }

    /** Mouse press and release on the middle of the last drawn text, e.g. a button's label. */
    static void click(class_332 g, String text) {
        class_332.Drawn d = at(g, text);
        // Pressed and released at the text's horizontal middle, 4 px into its line.
        client.field_1755.method_25402(d.x() + d.w() / 2.0, d.y() + 4, 0);
        client.field_1755.method_25406(d.x() + d.w() / 2.0, d.y() + 4, 0);
    }

    static void type(class_332 g, String field, String text) {
        // The field is clicked through its drawn label, then sent one char event per character.
        click(g, field);
        for (char c : text.toCharArray()) client.field_1755.method_25400(c, 0);
    }

    /** Texts drawn on one half of the 1280 px wide screen. */
    static List<String> side(class_332 g, boolean left) {
        // Draw order is kept; a text starting exactly at 640 counts as right.
        return g.drawn().stream().filter(d -> d.kind().equals("text") && d.x() < 640 == left).map(class_332.Drawn::text).toList();
    }

    static List<String> between(List<String> t, String from, String to) {
        // Both labels are excluded; a missing from gives indexOf -1, so the slice starts at 0, and
        // a missing to throws.
        return t.subList(t.indexOf(from) + 1, t.indexOf(to));
    }

    static List<String> next(List<String> t, String from, int n) {
        // The n texts right after the first from; fewer than n left throws.
        return t.subList(t.indexOf(from) + 1, t.indexOf(from) + 1 + n);
    }

    /** The stand-in ModelWidget draws nothing, so the species of a side's model is read from the screen. */
    static String model(String field) throws Exception {
        // Reads the private field by reflection; null means that side has no model.
        Field f = PokemonCompareScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        ModelWidget m = (ModelWidget) f.get(client.field_1755);
        return m == null ? null : m.getPokemon().getSpecies().toString();
    }

    @Test
    void typedNamesFillEachSideThenSwapAndReset() throws Exception {
        client.method_1507(new PokemonCompareScreen(parent));
        class_332 g = frame();
        // the translated name, typed without its accent
        type(g, tr("ui.compare.search_left"), "salameche");
        // "aur" names no species: the list shows those whose name holds it, sorted
        type(g, tr("ui.compare.search_right"), "aur");
        g = frame();
        // The right-hand matches are the two texts drawn after the cancel label.
        assertEquals(List.of("Bulbasaur", "Ivysaur"), next(side(g, false), tr("ui.team.editor.cancel"), 2));
        click(g, "Ivysaur");
        g = frame();

        List<String> l = side(g, true), r = side(g, false);
        // The typed query is drawn first and the translated name right after it.
        assertEquals("Salam\u00e8che", l.get(l.indexOf("salameche") + 1));
        // Charmander has only a primary type, so one type sits between its name and the stats
        // heading.
        assertEquals(List.of("Fire"), between(l, "Salam\u00e8che", tr("ui.compare.stats")));
        assertEquals(List.of("HP", "39", "Atk", "52", "Def", "43", "SpA", "60", "SpD", "50", "Spe", "65"),
                between(l, tr("ui.compare.stats"), tr("ui.compare.bst_fmt", 309)));
        // Fire: no immunities, six resisted types and three weaknesses.
        assertEquals(counts(0, 6, 3), next(l, tr("ui.compare.matchups"), 6));
        // Set.copyOf leaves the order unchecked; the label is drawn with a trailing space.
        assertEquals(Set.of("Water", "Ground", "Rock"), Set.copyOf(between(l, tr("ui.compare.weak_to") + " ", tr("ui.compare.moves"))));
        // ember twice is one move; "unknown" is not in moves.js, "nocolon" has no learn method
        assertEquals(List.of(tr("ui.compare.moves.total_fmt", 4, 1, 1, 1), tr("ui.compare.moves.stab_fmt", 1)), next(l, tr("ui.compare.moves"), 2));
        // The model holds the species id, not the translated name.
        assertEquals("cobblemon:charmander", model("leftModel"));

        assertEquals(List.of("Grass", "Poison"), between(r, "Ivysaur", tr("ui.compare.stats")));
        // 405 = 60 + 62 + 63 + 80 + 80 + 60.
        assertTrue(r.contains(tr("ui.compare.bst_fmt", 405)));
        // Grass with Poison: no immunities, five resisted types and four weaknesses.
        assertEquals(counts(0, 5, 4), next(r, tr("ui.compare.matchups"), 6));
        assertEquals(Set.of("Fire", "Ice", "Flying", "Psychic"), Set.copyOf(between(r, tr("ui.compare.weak_to") + " ", tr("ui.compare.moves"))));
        assertEquals("cobblemon:ivysaur", model("rightModel"));

        // Swap exchanges both the texts and the models of the two sides.
        click(g, tr("ui.compare.swap"));
        g = frame();
        assertTrue(side(g, true).containsAll(List.of("Ivysaur", tr("ui.compare.bst_fmt", 405))));
        assertTrue(side(g, false).containsAll(List.of("Salam\u00e8che", tr("ui.compare.bst_fmt", 309))));
        assertEquals("cobblemon:ivysaur", model("leftModel"));
        assertEquals("cobblemon:charmander", model("rightModel"));

        click(g, tr("ui.compare.reset"));
        g = frame();
        // No side has stats after reset, so no HP label is drawn.
        assertFalse(g.texts().contains("HP"));
        assertNull(model("leftModel"));
        assertNull(model("rightModel"));
        // back to the placeholders, and a name that matches nothing leaves its side empty
        type(g, tr("ui.compare.search_left"), "pikachu");
        g = frame();
        // The typed text stays drawn even though no species matches it.
        assertTrue(g.texts().contains("pikachu"));
        assertFalse(g.texts().contains("HP"));
        assertNull(model("leftModel"));
    }

    @Test
    void battleButtonShowsTheComputedWinnerAndLog() {
        client.method_1507(new PokemonCompareScreen(parent));
        class_332 g = frame();
        type(g, tr("ui.compare.search_left"), "salameche");
        type(g, tr("ui.compare.search_right"), "bulbasaur");
        click(g, tr("ui.compare.test"));
        g = frame();
        List<String> t = g.texts();
        // Only texts from the result heading on are checked, so earlier text on the screen cannot
        // satisfy the assert.
        t = t.subList(t.indexOf(tr("ui.compare.battle_result")), t.size());
        // The left name with its BST, Bulbasaur's six stats, its speed and its bulk 159 = 45 + 49
        // + 65.
        assertTrue(t.containsAll(List.of("  Salam\u00e8che: BST 309", "    HP:45 Atk:49 Def:49 SpA:65 SpD:65 Spe:45",
                "  Bulbasaur: 45 vitesse", "  Bulbasaur: 159 bulk (HP+Def+SpD)")), t::toString);
        // the end of the log is below the box: the wheel scrolls it into view
        class_332.Drawn start = at(g, tr("battle.sim.start", "Salam\u00e8che", "Bulbasaur"));
        // The wheel is turned over the start line, which lies inside the log box.
        client.field_1755.method_25401(start.x() + start.w() / 2.0, start.y(), 0, -100);
        g = frame();
        // Bulbasaur: stats 2, bulk 1, offense 2; Salamèche: speed 1, types 3 (fire on grass)
        assertTrue(g.texts().containsAll(List.of(tr("battle.sim.final_score", "Salam\u00e8che", 4, "Bulbasaur", 5), tr("battle.sim.winner_by", "Bulbasaur", 1))), g.texts()::toString);
        click(g, tr("ui.compare.close"));
        g = frame();
        // Close removes the whole result block.
        assertFalse(g.texts().contains(tr("ui.compare.battle_result")));

        // one empty side: no result
        click(g, tr("ui.compare.reset"));
        g = frame();
        type(g, tr("ui.compare.search_left"), "bulbasaur");
        click(g, tr("ui.compare.test"));
        // With one side set, the test button adds no result.
        assertFalse(frame().texts().contains(tr("ui.compare.battle_result")));

        // An empty id gives status error, no winner and an empty log.
        BattleSimulator.BattleResult e = BattleSimulator.simulate("cobblemon:bulbasaur", "");
        assertEquals("error", e.status);
        assertNull(e.winner);
        assertTrue(e.log.isEmpty());
        // An id with no species file also gives error.
        assertEquals("error", BattleSimulator.simulate("cobblemon:bulbasaur", "cobblemon:pikachu").status);
        // Equal sides give the winner string tie, not null.
        assertEquals("tie", BattleSimulator.simulate("cobblemon:ivysaur", "cobblemon:ivysaur").winner);
    }

    @Test
    void closingReturnsToTheParent() {
        client.method_1507(new PokemonCompareScreen(parent));
        // Escape and the cancel button both lead back to the same parent instance.
        client.field_1755.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertSame(parent, client.field_1755);
        client.method_1507(new PokemonCompareScreen(parent));
        click(frame(), tr("ui.team.editor.cancel"));
        assertSame(parent, client.field_1755);
    }
}
