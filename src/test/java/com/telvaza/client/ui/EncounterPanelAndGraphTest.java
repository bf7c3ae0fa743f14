/*
 * Tests the encounter stats panel and the graph renderer on data built once. @BeforeAll writes
 * four species and short lang strings, starts the client, and records encounters and defeats
 * through the tracker. It then moves some records back in time so that each period holds a
 * different set. Panel tests render into a class_332, read its drawn texts and click drawn items
 * by position. Graph tests check the points from GraphData.getData, the drawn labels and a PNG
 * export.
 */
package com.telvaza.client.ui;

import com.telvaza.GameDir;
import com.telvaza.client.tracking.PokemonEncounterTracker;
import com.telvaza.client.tracking.PokemonEncounterTracker.EncounterRecord;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class EncounterPanelAndGraphTest {
    @TempDir static Path dir;
    static class_310 mc;
    static final long DAY = 86_400_000L, NOW = System.currentTimeMillis();

    @BeforeAll
    static void game() throws Exception {
        StringBuilder lang = new StringBuilder("{");
        for (String s : List.of("Bulbasaur", "Ivysaur", "Mew", "Venusaur")) {
            GameDir.write(dir, "mods/cobblemon/data/cobblemon/species/" + s.toLowerCase() + ".json", "{}");
            lang.append("\"cobblemon.species.").append(s.toLowerCase()).append(".name\":\"").append(s).append("\",");
        }
        String k = "\"screen.telvaza.";
        GameDir.write(dir, "mods/cobblemon/assets/cobblemon/lang/en_us.json", lang + k + "encounters.top_of\":\"Top of %s\","
                + k + "encounters.period.day\":\"day\"," + k + "encounters.period.week\":\"week\"," + k + "encounters.period.year\":\"year\","
                + k + "encounters.total\":\"Total %s\"," + k + "encounters.encountered\":\"Seen %s\","
                + k + "encounters.encountered_shiny\":\"Shiny %s\"," + k + "encounters.no_data\":\"No data\","
                + k + "graph.period.week\":\"Week\"," + k + "graph.mode.encountered\":\"Seen\"," + k + "graph.mode.defeated\":\"Beaten\","
                + k + "graph.no_pokemon\":\"Pick one\"," + k + "graph.no_data\":\"Nothing yet\"}");
        mc = GameDir.start(dir);
        // Data: Bulbasaur has 3 encounters and 2 defeats, all now. Mew has a legendary now, hidden
        // for 5 minutes, plus one 20 days ago. Ivysaur has one 3 days ago and a shiny 2 days ago.
        // Venusaur has one 200 days ago.
        for (int i = 0; i < 3; i++) PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:bulbasaur", false, false);
        PokemonEncounterTracker.markDefeated(UUID.randomUUID(), "cobblemon:bulbasaur");
        PokemonEncounterTracker.markDefeated(UUID.randomUUID(), "cobblemon:bulbasaur");
        PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:mew", false, true);   // hidden for 5 minutes
        PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:ivysaur", false, false);
        PokemonEncounterTracker.markEncountered(UUID.randomUUID(), "cobblemon:venusaur", false, false);
        var data = PokemonEncounterTracker.getAllSpeciesData();
        set(data.get("cobblemon:ivysaur").encounters.get(0), NOW - 3 * DAY);
        data.get("cobblemon:ivysaur").encounters.add(new EncounterRecord(NOW - 2 * DAY, true, false));
        data.get("cobblemon:mew").encounters.add(new EncounterRecord(NOW - 20 * DAY, false, true));
        set(data.get("cobblemon:venusaur").encounters.get(0), NOW - 200 * DAY);
    }

    static void set(EncounterRecord r, long t) { r.timestamp = t; }

    /**
     * The scroll bounds are recomputed before each render, so the limits follow the data and the
     * filter currently selected.
     */
    static class_332 draw(EncounterStatsPanel p) {
        class_332 g = new class_332();
        p.updateScrollBounds(mc.field_1772, 250);
        p.render(g, mc.field_1772, 0, 0, 200, 250);
        return g;
    }

    /**
     * The one-pixel offset lands inside the drawn item instead of on its edge.
     */
    static boolean click(EncounterStatsPanel p, class_332.Drawn d) { return p.mouseClicked(d.x() + 1, d.y() + 1, 0, 0, 0, 200, 250); }

    static class_332.Drawn find(class_332 g, String kind, String text) {
        return g.drawn().stream().filter(d -> d.kind().equals(kind) && d.text().contains(text)).findFirst().orElseThrow();
    }

    @Test
    void encounterPanelCountsPerPeriodClickableAndScrollable() {
        EncounterStatsPanel p = new EncounterStatsPanel();
        p.refreshData();
        class_332 g = draw(p);
        // Day: only Bulbasaur's 3 count, because the new Mew is still hidden. The model widget
        // exists only after updateModelWidget is called.
        assertEquals(List.of("Top of day", "D", "W", "M", "Y", "Total 3", "Bulbasaur", "Seen 3", "• Bulbasaur : 3"), g.texts());
        assertNull(p.getModelWidget());
        p.updateModelWidget(0, 0, 200, 250);
        assertEquals("cobblemon:bulbasaur", p.getModelWidget().getPokemon().getSpecies().toString());

        // The g from the first frame is reused for later clicks. This works because the period
        // letters and the star stay in place while the data changes.
        assertTrue(click(p, find(g, "text", "W")));
        // Week: Bulbasaur 3 plus Ivysaur 2 gives 5.
        assertEquals(List.of("Top of week", "Total 5", "• Ivysaur : 2"), List.of(draw(p).texts().get(0), draw(p).texts().get(5), draw(p).texts().get(9)));
        assertTrue(click(p, find(g, "texture", "star_filled")));
        // The star filter leaves only Ivysaur's shiny record, drawn with ✨.
        assertEquals(List.of("Total 1", "Ivysaur", "Shiny 1", "✨ Ivysaur : ✨1"), draw(p).texts().subList(5, 9));
        click(p, find(g, "text", "M"));
        // Month takes in the Mew from 20 days ago, marked ⭐ as legendary.
        assertTrue(draw(p).texts().contains("⭐ Mew : 1"));
        click(p, find(g, "text", "D"));
        // Day with the shiny filter has nothing, so it shows the empty text.
        assertEquals(List.of("Total 0", "No data"), draw(p).texts().subList(5, 7));
        click(p, find(g, "texture", "star_filled"));
        click(p, find(g, "text", "Y"));
        // The second star click turns the filter off. Year: 3 + 2 Ivysaur + 1 old Mew + 1 Venusaur
        // = 7.
        assertEquals(List.of("Top of year", "Total 7"), List.of(draw(p).texts().get(0), draw(p).texts().get(5)));
        // A click at 150,5 hits nothing clickable and returns false.
        assertFalse(p.mouseClicked(150, 5, 0, 0, 0, 200, 250));

        int before = find(draw(p), "text", "Ivysaur :").y();
        assertFalse(draw(p).texts().contains("• Venusaur : 1"));   // below the clip
        assertTrue(p.mouseScrolled(100, 100, -1, 0, 0, 200, 250));
        // A wheel step at y 20 is outside the list, so it is ignored. One step at y 100 scrolled
        // 18 px.
        assertFalse(p.mouseScrolled(100, 20, -1, 0, 0, 200, 250));
        assertEquals(18, p.getScrollY());
        assertEquals(before - 18, find(draw(p), "text", "Ivysaur :").y());
        assertTrue(draw(p).texts().contains("• Venusaur : 1"));
        p.mouseScrolled(100, 100, -10, 0, 0, 200, 250);
        int max = p.getScrollY();
        click(p, find(g, "text", "D"));
        draw(p);
        // The day list is shorter, so the next draw pulls the scroll below the year maximum.
        assertTrue(p.getScrollY() < max);
    }

    @Test
    void graphDrawsEncounteredDefeatedOrBothAndExportsAPng() throws Exception {
        GraphRenderer.GraphData data = new GraphRenderer.GraphData();
        class_332 g = new class_332();
        GraphRenderer.renderGraph(g, mc.field_1772, data, 0, 0, 400, 300);
        // Without a selected species, the only text is the prompt.
        assertEquals(List.of("Pick one"), g.texts());

        data.selectedSpecies.addAll(List.of("cobblemon:bulbasaur", "cobblemon:ivysaur"));
        var points = data.getData();
        assertEquals(List.of(3), points.get("cobblemon:bulbasaur").stream().map(p -> p.value).toList());
        // Bulbasaur's 3 encounters fall in one interval. Ivysaur's two, a day apart, give two
        // points of 1.
        assertEquals(List.of(1, 1), points.get("cobblemon:ivysaur").stream().map(p -> p.value).toList());
        g = new class_332();
        GraphRenderer.renderGraph(g, mc.field_1772, data, 0, 0, 400, 300);
        assertTrue(g.texts().containsAll(List.of("Week - Seen", "Bulbasaur, Ivysaur", "3", "1", "0")), g.texts().toString());
        // the x axis spans the points' times: its last label is the day of the latest point, not a week after the first
        List<Long> times = points.values().stream().flatMap(List::stream).map(p -> p.timestamp).sorted().toList();
        List<String> axis = g.drawn().stream().filter(d -> d.y() == 245).map(class_332.Drawn::text).toList();
        // Labels drawn at y 245 form the x axis; its last one must equal the label of the latest
        // point's time.
        assertEquals(data.timePeriod.getIntervalLabel(0, times.get(times.size() - 1)), axis.get(axis.size() - 1), axis.toString());

        data.displayMode = GraphRenderer.DisplayMode.DEFEATED;
        points = data.getData();
        assertEquals(List.of(2), points.get("cobblemon:bulbasaur").stream().map(p -> p.value).toList());
        // In defeat mode Bulbasaur has one point of 2, and Ivysaur has an empty list because it
        // was never defeated.
        assertTrue(points.get("cobblemon:ivysaur").isEmpty());
        data.displayMode = GraphRenderer.DisplayMode.BOTH;
        // Both mode gives Bulbasaur two points, its 2 defeats and its 3 encounters.
        assertEquals(List.of(2, 3), data.getData().get("cobblemon:bulbasaur").stream().map(p -> p.value).toList());

        GraphRenderer.GraphData none = new GraphRenderer.GraphData();
        none.selectedSpecies.add("cobblemon:mewtwo");
        g = new class_332();
        GraphRenderer.renderGraph(g, mc.field_1772, none, 0, 0, 400, 300);
        // A selected species with no records draws the no-data text instead of a graph.
        assertTrue(g.texts().contains("Nothing yet"));

        Path png = Path.of(GraphRenderer.exportGraph(data, 320, 200));
        // Real paths are compared so that links inside the temporary directory do not matter.
        assertEquals(dir.resolve("screenshots/telvaza_graphs").toRealPath(), png.getParent().toRealPath());
        assertEquals(320, ImageIO.read(png.toFile()).getWidth());
    }
}
