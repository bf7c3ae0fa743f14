/*
 * Drives the home screen through a game built in a temporary directory. Each step reads back what
 * the screen drew in a recorded frame, or which screen is current after keys and clicks. game()
 * writes twelve species with their lang names, starts the game, joins a world and records
 * encounters. Every test then shares that static game, its client store and the home screen's
 * static addon registry. open() puts up a fresh home screen, widget() and key() act on whatever
 * screen is current, and the helpers filter recorded draws by kind, text and position.
 */
package com.telvaza.client.ui;

import com.telvaza.GameDir;
import com.telvaza.Ui;
import com.telvaza.client.tracking.PokemonEncounterTracker;
import com.telvaza.client.ui.compare.PokemonCompareScreen;
import com.telvaza.data.TropiDefaultsLoader;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TelvaZaHomeScreenTest {
    @TempDir static Path dir;
    static class_310 mc;
    /**
     * The close and escape asserts expect to land back on this exact instance.
     */
    static final Ui.Host parent = new Ui.Host(h -> {});
    /**
     * Ten of these names contain a lowercase a and three contain saur; the suggestion asserts rely
     * on both counts.
     */
    static final String[] NAMES = {"Bulbasaur", "Ivysaur", "Venusaur", "Charmander", "Charmeleon", "Charizard",
            "Squirtle", "Wartortle", "Blastoise", "Pikachu", "Raichu", "Eevee"};

    @BeforeAll
    static void game() throws Exception {
        // The object opens with one entry, so every species pair appended below can start with a
        // comma and the JSON stays valid once the closing brace is added.
        StringBuilder lang = new StringBuilder("{\"gui.done\":\"Done\"");
        // GameDir.write takes path and content pairs in one flat array, so each species adds its
        // file path and then its JSON body.
        List<String> files = new ArrayList<>();
        for (String n : NAMES) {
            files.add("mods/cobblemon/data/cobblemon/species/generation1/" + n.toLowerCase() + ".json");
            files.add("{\"name\":\"" + n + "\"}");
            lang.append(",\"cobblemon.species.").append(n.toLowerCase()).append(".name\":\"").append(n).append('"');
        }
        files.addAll(List.of("mods/cobblemon/assets/cobblemon/lang/en_us.json", lang + "}"));
        GameDir.write(dir, files.toArray(String[]::new));
        mc = GameDir.start(dir);
        TropiDefaultsLoader.loadCobblemonDefaults();
        mc.joinWorld("w");
        // Each species gets one mark, then Pikachu gets two more, only the first with the third
        // argument true; the panel test expects Total 13 and Pikachu : 2, one fewer than the
        // fourteen marks and Pikachu's three.
        for (String n : NAMES) PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:" + n.toLowerCase(), false, false);
        for (int i = 0; i < 2; i++) PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:pikachu", i == 0, false);
        // Every test starts from this size; the layout test changes it and sets it back at its
        // end.
        mc.method_22683().setSize(854, 480, 1);
    }

    /**
     * Builds the comma-joined body of a JSON array of quoted ids, e.g. Charmander and Eevee give
     * "cobblemon:charmander","cobblemon:eevee".
     */
    static String ids(String... names) {
        return String.join(",", List.of(names).stream().map(n -> "\"cobblemon:" + n.toLowerCase() + "\"").toList());
    }

    /**
     * A new instance on every call, so no step sees search text or a selection left by an earlier
     * one.
     */
    static TelvaZaHomeScreen open() {
        TelvaZaHomeScreen home = new TelvaZaHomeScreen(parent);
        mc.method_1507(home);
        return home;
    }

    /**
     * Children in the screen's own order; the tests cast child 0 to class_342 and treat child 4 as
     * the close control.
     */
    static class_339 widget(int i) { return mc.field_1755.method_25396().get(i); }

    /**
     * Only the key code varies; the other two arguments are always 0.
     */
    static void key(int code) { mc.field_1755.method_25404(code, 0, 0); }

    /** The suggestion lines drawn below the search field. */
    static List<class_332.Drawn> suggestions(class_332 g) {
        class_339 s = widget(0);
        // Only text 6 px in from the field's left edge and more than 20 px below its top counts,
        // so other text aligned that way below the field would be counted too.
        return g.drawn().stream().filter(d -> d.kind().equals("text") && d.x() == s.method_46426() + 6 && d.y() > s.method_46427() + 20).toList();
    }

    /**
     * The newest viewed id is first, as the favourites test shows with eevee ahead of charmander.
     */
    static String viewed() { return TelvaZaCommons.ClientStore.load().recentHistory().get(0); }

    @Test
    void searchSuggestsUpToFourAndPicksByKeysOrClick() {
        TelvaZaHomeScreen home = open();
        class_342 search = (class_342) widget(0);
        // Ten names contain an a, so four drawn lines means the list is capped.
        Ui.type(mc, "a");
        List<class_332.Drawn> four = suggestions(Ui.frame(mc));
        assertEquals(4, four.size(), four.toString());
        // Two presses of 264 from no selection land on index 1, the entry 257 is then expected to
        // open.
        key(264);
        key(264);
        Ui.frame(mc);                            // a frame between keys keeps the selection
        key(257);
        assertInstanceOf(TelvaZaDetailScreen.class, mc.field_1755);
        // Picking also writes the chosen name into the search field, read through the reference
        // taken before the switch.
        assertEquals(four.get(1).text(), search.method_1882());
        assertEquals("cobblemon:" + four.get(1).text().toLowerCase(), viewed());

        open();
        Ui.type(mc, "saur");
        List<class_332.Drawn> three = suggestions(Ui.frame(mc));
        // Only the set of names is checked, sorted first, so the drawn order stays open; the pick
        // below uses three.get(2), the last line drawn.
        assertEquals(List.of("Bulbasaur", "Ivysaur", "Venusaur"), three.stream().map(class_332.Drawn::text).sorted().toList());
        key(265);                                // up from no selection: the last one
        key(257);
        assertEquals("cobblemon:" + three.get(2).text().toLowerCase(), viewed());

        home = open();
        Ui.type(mc, "saur");
        // The list is drawn once before 256, so hiding is tested on a list that was shown.
        Ui.frame(mc);
        key(256);                                // escape hides them, and they stay hidden
        assertEquals(List.of(), suggestions(Ui.frame(mc)));
        assertSame(home, mc.field_1755);
        key(259);                                // a changed query shows them again
        // Venusaur is found by its text, since the drawn order of the suggestions isn't known.
        class_332.Drawn venusaur = suggestions(Ui.frame(mc)).stream().filter(d -> d.text().equals("Venusaur")).findFirst().orElseThrow();
        Ui.clickOn(mc, venusaur);
        assertEquals("cobblemon:venusaur", viewed());

        home = open();
        // A blank query leads nowhere: neither 257 nor a click on child 1 leaves the home screen.
        Ui.type(mc, "   ");
        key(257);
        Ui.clickOn(mc, widget(1));
        assertSame(home, mc.field_1755);
        home = open();
        // No species has this name, yet 257 opens TropimonThanksScreen.
        Ui.type(mc, "Tropimon");
        Ui.frame(mc);
        key(257);
        assertInstanceOf(TropimonThanksScreen.class, mc.field_1755);
    }

    @Test
    void favouriteAndRecentChipsAreTrimmedToTwoRowsAndOpenTheirPage() throws Exception {
        // Rewrites the client config so this test starts from known state: all twelve species as
        // favourites and a history of Charmander then Eevee.
        GameDir.write(dir, "config/telvaza/telvaza_client.json", "{\"favorites\":[" + ids(NAMES) + "],"
                + "\"history\":[" + ids("Charmander", "Eevee") + "]}");
        open();
        class_332 g = Ui.frame(mc);
        class_332.Drawn favs = Ui.text(g, "Favourites"), recent = Ui.text(g, "Recently viewed");
        // Favourite chips are the species names drawn between the two headings and left of the
        // side panel.
        List<class_332.Drawn> favChips = g.drawn().stream().filter(d -> d.kind().equals("text") && d.y() > favs.y()
                && d.y() < recent.y() && d.x() < texture(g, "side_panel").x() && List.of(NAMES).contains(d.text())).toList();
        // Two distinct row y values with more than two but fewer than twelve names: whatever does
        // not fit in two rows is dropped.
        assertEquals(2, favChips.stream().map(class_332.Drawn::y).distinct().count());
        List<String> shown = favChips.stream().map(class_332.Drawn::text).toList();
        assertTrue(shown.size() > 2 && shown.size() < NAMES.length, shown.toString());
        // The chips shown are a prefix of the stored order, so names are dropped from the end.
        assertEquals(List.of(NAMES).subList(0, shown.size()), shown);
        // Opening the screen also saves the trimmed list, so the dropped favourites are gone from
        // the store.
        assertEquals(shown.stream().map(n -> "cobblemon:" + n.toLowerCase()).toList(), TelvaZaCommons.ClientStore.load().favoritesList());
        // Searched below the Recently viewed heading, so only the history chip can match.
        class_332.Drawn eevee = g.drawn().stream().filter(d -> "Eevee".equals(d.text()) && d.y() > recent.y()).findFirst().orElseThrow();
        Ui.clickOn(mc, eevee);
        assertInstanceOf(TelvaZaDetailScreen.class, mc.field_1755);
        // Viewing Eevee moves it to the front and keeps one entry per id, so the history stays two
        // long.
        assertEquals(List.of("cobblemon:eevee", "cobblemon:charmander"), TelvaZaCommons.ClientStore.load().recentHistory());
    }

    @Test
    void encounterPanelShowsClicksAndScrolls() {
        open();
        class_332 g = Ui.frame(mc);
        Ui.text(g, "Top of the Day");
        Ui.text(g, "Total: 13");
        Ui.text(g, "2 encountered");
        class_332.Drawn pika = Ui.text(g, "• Pikachu : 2");
        // Pikachu, the only species counted above 1, is the first bullet even though Bulbasaur
        // comes before it in NAMES.
        assertEquals(pika, g.drawn().stream().filter(d -> d.kind().equals("text") && d.text().startsWith("• ")).findFirst().orElseThrow());
        // A wheel amount of -1 over the list moves its lines up by 18 px.
        mc.field_1755.method_25401(pika.x(), pika.y(), 0, -1);
        assertEquals(pika.y() - 18, Ui.text(Ui.frame(mc), "• Pikachu : 2").y());

        // After W switches the period, the star is looked up in the frame recorded before the
        // switch.
        Ui.clickOn(mc, Ui.text(g, "W"));
        Ui.text(Ui.frame(mc), "Top of the Week");
        class_332.Drawn star = g.drawn().stream().filter(d -> d.kind().equals("texture") && d.text().contains("star_filled")).findFirst().orElseThrow();
        Ui.clickOn(mc, star);
        g = Ui.frame(mc);
        Ui.text(g, "Total: 0");                   // highlights only: the shiny is not revealed yet
        Ui.text(g, "No encounters yet");
    }

    @Test
    void compareItemsCloseAndEscape() {
        TelvaZaHomeScreen home = open();
        Ui.clickOn(mc, Ui.text(Ui.frame(mc), "Compare"));
        assertInstanceOf(PokemonCompareScreen.class, mc.field_1755);
        // 256 returns to the same home instance the compare screen was opened from.
        key(256);
        assertSame(home, mc.field_1755);
        Ui.clickOn(mc, Ui.text(Ui.frame(mc), "Item drops"));
        assertInstanceOf(ItemSearchScreen.class, mc.field_1755);
        key(256);
        assertSame(home, mc.field_1755);
        // Done comes from the gui.done lang entry written in game().
        Ui.clickOn(mc, Ui.text(Ui.frame(mc), "Done"));
        assertSame(parent, mc.field_1755);
        open();
        key(256);
        assertSame(parent, mc.field_1755);
        // Built without a parent, the home screen leaves field_1755 null on 256 instead of
        // returning to parent.
        mc.method_1507(new TelvaZaHomeScreen());
        key(256);
        assertNull(mc.field_1755);
    }

    @Test
    void addonSectionsDrawBelowAndScrollUntilCleared() {
        // The registry is static, so every home screen opened draws this section until
        // clearAddonSections runs below.
        TelvaZaHomeScreen.registerAddonSection(new TelvaZaHomeScreen.AddonSection() {
            public int calculateHeight(class_327 font, int width) { return 300; }
            // Draws its label 4 px below the top it is given and adds one 300 px tall rect that
            // opens cobblemon:eevee.
            public void render(class_332 g, class_327 font, int x, int y, int w, int scrollY, List<TelvaZaCommons.Rect> rects) {
                g.method_51433(font, "Addon here", x, y + 4, 0xFFFFFF, false);
                rects.add(new TelvaZaCommons.Rect(x, y, w, 300, "cobblemon:eevee"));
            }
        });
        open();
        class_332 g = Ui.frame(mc);
        class_332.Drawn addon = Ui.text(g, "Addon here");
        // The section sits more than 64 px below the Recently viewed heading.
        assertTrue(addon.y() > Ui.text(g, "Recently viewed").y() + 64);
        // The same -1 step moves the addon 18 px, so it scrolls like the encounter list.
        mc.field_1755.method_25401(addon.x(), addon.y(), 0, -1);
        assertEquals(addon.y() - 18, Ui.text(Ui.frame(mc), "Addon here").y());
        mc.field_1755.method_25401(addon.x(), addon.y(), 0, -30);     // the addon's rect now lies under the search bar
        Ui.frame(mc);
        // Where the field and the rect overlap, the click goes to the field and the home screen
        // stays.
        Ui.clickOn(mc, widget(0));
        assertInstanceOf(TelvaZaHomeScreen.class, mc.field_1755);
        // A point 100 px below the field's top lies in the rect but off the field, so the rect's
        // id is opened.
        Ui.click(mc, addon.x() + 1, widget(0).method_46427() + 100);
        assertInstanceOf(TelvaZaDetailScreen.class, mc.field_1755);
        TelvaZaHomeScreen.clearAddonSections();
        open();
        assertFalse(Ui.frame(mc).texts().contains("Addon here"));
    }

    @Test
    void layoutHoldsAtSeveralSizesAndScales() {
        // Each row holds the three setSize arguments: width, height and the third value.
        int[][] sizes = {{854, 480, 1}, {1280, 720, 1}, {1920, 1080, 2}, {1920, 1080, 3}, {2560, 1440, 4}};
        for (int[] s : sizes) {
            mc.method_22683().setSize(s[0], s[1], s[2]);
            open();
            int w = mc.field_1755.field_22789, h = mc.field_1755.field_22790;
            // Called with the current screen's own two size fields before drawing.
            mc.field_1755.method_25410(mc, w, h);
            class_332 g = Ui.frame(mc);
            class_332.Drawn main = texture(g, "mainbg"), side = texture(g, "side_panel");
            String at = s[0] + "x" + s[1] + "@" + s[2] + " " + main + " " + side;
            // Both panels must lie fully on screen.
            assertTrue(main.x() >= 0 && main.y() >= 0 && side.x() + side.w() <= w && side.y() + side.h() <= h, at);
            // The side panel starts past the middle of the main panel, so the two sit side by side
            // rather than stacked.
            assertTrue(side.x() > main.x() + main.w() / 2, at);
            int right = main.x();
            // Children 0 to 3 must run left to right without overlap, each wider than 20 px and
            // below the main panel's top; right holds the previous child's right edge.
            for (int i = 0; i < 4; i++) {
                class_339 b = widget(i);
                assertTrue(b.method_46426() >= right && b.method_46427() > main.y() && b.method_25368() > 20, at + " widget " + i);
                right = b.method_46426() + b.method_25368();
            }
            assertTrue(widget(0).method_25368() >= 80, at);
            class_339 close = widget(4);
            // Child 4 must fit on screen and lie either below the main panel or right of the side
            // panel.
            assertTrue(close.method_46426() + close.method_25368() <= w && close.method_46427() + 20 <= h
                    && (close.method_46427() >= main.y() + main.h() || close.method_46426() >= side.x() + side.w()), at);
            class_332.Drawn favs = Ui.text(g, "Favourites"), top = Ui.text(g, "Top of the Day");
            assertTrue(favs.y() > widget(0).method_46427() + 20 && favs.x() + favs.w() < side.x(), at);
            assertTrue(top.x() > side.x() && top.y() > side.y(), at);
        }
        // Restores the game() size for tests that run after this one.
        mc.method_22683().setSize(854, 480, 1);
    }

    /**
     * First texture draw whose name contains the given part; orElseThrow fails the test when none
     * was drawn.
     */
    static class_332.Drawn texture(class_332 g, String name) {
        return g.drawn().stream().filter(d -> d.kind().equals("texture") && d.text().contains(name)).findFirst().orElseThrow();
    }
}
