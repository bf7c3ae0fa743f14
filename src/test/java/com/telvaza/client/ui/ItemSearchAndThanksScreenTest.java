/*
 * Tests the item search and thanks screens on a 1280x960 window at scale 2, with an empty Host as
 * parent. The drop data mixes valid and broken entries. Bulbasaur drops Apple (1-2, 12.5%), Stick,
 * an entry with an empty item and a bare 7. Ivysaur drops Apple with quantity 3 and a non-numeric
 * percentage. Venusaur's drops have no entries list. The assertions fix the result: Apple is
 * dropped by 2 species, Stick by 1. The odd entries add no rows, a missing quantity reads 1, and
 * the bad percentage reads 100.0%.
 */
package com.telvaza.client.ui;

import com.telvaza.GameDir;
import com.telvaza.Ui;
import com.telvaza.data.TropiDefaultsLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ItemSearchAndThanksScreenTest {
    @TempDir static Path dir;
    static class_310 mc;
    static final Ui.Host parent = new Ui.Host(h -> {});

    @BeforeAll
    static void game() throws Exception {
        String sp = "mods/cobblemon/data/cobblemon/species/";
        GameDir.write(dir,
                sp + "bulbasaur.json", "{\"drops\":{\"entries\":[{\"item\":\"minecraft:apple\",\"quantityRange\":\"1-2\",\"percentage\":12.5},"
                        + "{\"item\":\"minecraft:stick\"},{\"item\":\"\"},7]}}",
                sp + "ivysaur.json", "{\"drops\":{\"entries\":[{\"item\":\"minecraft:apple\",\"quantity\":3,\"percentage\":\"x\"}]}}",
                sp + "venusaur.json", "{\"drops\":{\"amount\":1}}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json", "{\"cobblemon.species.bulbasaur.name\":\"Bulbasaur\","
                        + "\"cobblemon.species.ivysaur.name\":\"Ivysaur\",\"item.minecraft.apple\":\"Apple\",\"item.minecraft.stick\":\"Stick\","
                        + "\"screen.telvaza.items.title\":\"Item drops\",\"screen.telvaza.items.select_item\":\"Choose an item\","
                        + "\"screen.telvaza.items.dropped_by\":\"Dropped by %s\",\"screen.telvaza.items.quantity\":\"Quantity: %s\","
                        + "\"screen.telvaza.items.percentage\":\"Chance: %s%%\",\"gui.done\":\"Done\","
                        + "\"screen.telvaza.tropimon.title\":\"Thank you\",\"screen.telvaza.tropimon.body\":\"" + "word ".repeat(80) + "end\"}");
        mc = GameDir.start(dir);
        // The drop tables are read from the species files before any screen is opened.
        TropiDefaultsLoader.loadCobblemonDefaults();
        mc.method_22683().setSize(1280, 960, 2);
        mc.method_1507(parent);
    }

    @Test
    void itemSearchListsTheSpeciesThatDropAnItem() {
        ItemSearchScreen screen = new ItemSearchScreen(parent);
        mc.method_1507(screen);
        class_332 g = Ui.frame(mc);
        Ui.text(g, "Item drops");
        Ui.text(g, "Choose an item");
        class_332.Drawn apple = Ui.text(g, "Apple");
        // Items are listed in a column, with Stick below Apple.
        assertTrue(Ui.text(g, "Stick").y() > apple.y());

        Ui.clickOn(mc, apple);
        assertEquals(List.of("Item drops", "Apple", "Stick", "Apple", "Dropped by 2", "• Bulbasaur", "  Quantity: 1-2",
                "  Chance: 12.5%", "• Ivysaur", "  Quantity: 3", "  Chance: 100.0%"), Ui.frame(mc).texts().stream()
                .filter(t -> !t.isEmpty() && !t.equals("Done")).toList());

        // The search box is the screen's first child and the Done button its second.
        class_342 search = (class_342) screen.method_25396().get(0);
        Ui.clickOn(mc, search);
        Ui.type(mc, "STI");
        g = Ui.frame(mc);
        assertEquals("STI", search.method_1882());
        // With "STI" the list keeps only Stick, yet the selected Apple and its details stay shown.
        assertEquals(List.of("Item drops", "STI", "Done", "Stick", "Apple", "Dropped by 2"), g.texts().subList(0, 6));
        Ui.clickOn(mc, Ui.text(g, "Stick"));
        g = Ui.frame(mc);
        Ui.text(g, "Dropped by 1");
        Ui.text(g, "  Quantity: 1");

        mc.field_1755.method_25404(259, 0, 0);
        mc.field_1755.method_25404(257, 0, 0);   // enter stays in the search box
        assertSame(screen, mc.field_1755);
        // After the two key events the box has lost its last character, and the screen is still
        // open.
        assertEquals("ST", search.method_1882());
        Ui.clickOn(mc, (class_4185) screen.method_25396().get(1));
        assertSame(parent, mc.field_1755);

        mc.method_1507(new ItemSearchScreen(parent));
        // This key event on a fresh screen returns straight to the parent.
        mc.field_1755.method_25404(256, 0, 0);
        assertSame(parent, mc.field_1755);
    }

    @Test
    void thanksScreenShowsItsTextAndClosesBackToItsParent() {
        mc.method_1507(new TropimonThanksScreen(parent));
        class_332 g = Ui.frame(mc);
        Ui.text(g, "Thank you");
        List<String> texts = g.texts();
        // The first text is the title and the last is Done. Joining the lines between them with
        // spaces rebuilds the 81-word body exactly, so the text wraps only at spaces.
        String body = String.join(" ", texts.subList(1, texts.size() - 1));
        assertEquals("word ".repeat(80) + "end", body);
        assertTrue(texts.size() > 4, "body wrapped in lines: " + texts);
        Ui.clickOn(mc, Ui.text(g, "Done"));
        assertSame(parent, mc.field_1755);
    }
}
