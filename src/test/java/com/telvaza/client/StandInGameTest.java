/*
 * Runs the mod end to end in a second JVM. Each test writes a game directory into a temporary
 * folder and starts net.minecraft.client.main.Main on it with the test classpath. It then sends
 * newline-separated commands on stdin and checks the text the process printed: screens opened,
 * chat lines, drawn widgets and HUD text. Some tests also check files the run left behind. Every
 * run on the same directory sees what earlier runs saved, so a test can call play twice to check
 * state across a restart.
 */
package com.telvaza.client;

import com.telvaza.GameDir;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The mod started as the game starts it: the stand-in game (its own process) loads
 * fabric.mod.json, calls TelvaZaClient.onInitializeClient and plays the commands typed to it.
 * Its window is 427x240 scaled: the inventory panel sits at 125,37 and its buttons at x 303.
 */
class StandInGameTest {
    /**
     * An instance-field TempDir is new for each test method, so config and encounter files never
     * carry over between tests, but every play call inside one test shares it.
     */
    @TempDir Path dir;

    @BeforeEach
    void data() throws Exception {
        // All three files go under this prefix: two species files under data/cobblemon/species and
        // the English names under assets/cobblemon/lang. Pikachu gets full base stats; Eevee only
        // a name and a type.
        String c = "mods/cobblemon/";
        GameDir.write(dir,
                c + "data/cobblemon/species/pikachu.json", "{\"name\":\"Pikachu\",\"primaryType\":\"electric\","
                        + "\"baseStats\":{\"hp\":35,\"attack\":55,\"defence\":40,\"special_attack\":50,\"special_defence\":50,\"speed\":90}}",
                c + "data/cobblemon/species/eevee.json", "{\"name\":\"Eevee\",\"primaryType\":\"normal\"}",
                c + "assets/cobblemon/lang/en_us.json",
                "{\"cobblemon.species.pikachu.name\":\"Pikachu\",\"cobblemon.species.eevee.name\":\"Eevee\"}");
    }

    /** Runs the stand-in game on the test's game directory with these commands; what it printed. */
    private String play(String... commands) throws Exception {
        // The child runs with this JVM's own java binary and classpath, so it loads the mod and
        // test classes. The game directory is its only argument. Merging stderr into stdout puts
        // any stack trace into out, and so into every assertion message.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", dir.toString())
                .redirectErrorStream(true).start();
        // Closing stdin after the last command ends the child's input. The trailing newline
        // terminates the last command line.
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes returns only once the child closes its output, so the output is drained
        // before waitFor. Waiting first could stall on a full pipe. The 60 s wait then only
        // confirms that the process ended.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // Every run must print this line, so a run where the mod failed to load stops here with
        // the whole output as the message.
        assertTrue(out.contains("loaded telvaza"), out);
        return out;
    }

    @Test
    void keysAndTheChatCommandOpenTheWikiAndTheTeamBuilder() throws Exception {
        // O and the chat command open the home screen and B opens the team builder. The expected
        // block fixes the order, with each ESCAPE going back to no screen before the next key.
        String out = play("press O", "press ESCAPE", "press B", "press ESCAPE", "cmd telvaza", "quit");
        assertTrue(out.contains("screen: TelvaZaHomeScreen\nscreen: none\nscreen: TeamBuilderScreen\nscreen: none\nscreen: TelvaZaHomeScreen"), out);
    }

    @Test
    void holdingHOnALookedPokemonOpensItsPageAndLettingGoResets() throws Exception {
        // The bar's bottom stays at y -1.62 while its top rises. After 10 held ticks it is 0.40
        // tall; after 24 it is 0.96 tall, that is 0.04 per tick. The 25th tick opens the page.
        String out = play("spawn pikachu", "look 2", "hold H 10", "tick", "hold H 24", "tick", "hold H 25", "frame", "quit");
        // the bar beside the Pokemon fills with the hold: 10 of 25 ticks, then 24 of 25
        assertTrue(out.contains("world box x 3.59..3.65 y -1.62..-1.22 rgba 0.33"), out);
        assertTrue(out.contains("world box x 3.59..3.65 y -1.62..-0.66 rgba 0.33"), out);
        // Splitting on the marker and subtracting one counts its occurrences, so the page must
        // open exactly once across the three holds.
        assertEquals(1, out.split("screen: TelvaZaDetailScreen").length - 1, out);
        assertTrue(out.contains("\"Pikachu\""), out);
        // A second run without any look command: holding H for 30 ticks opens no page.
        assertFalse(play("spawn pikachu", "hold H 30", "quit").contains("TelvaZaDetailScreen"));
    }

    @Test
    void wildPokemonAreCountedAndTheCountsSurviveARestart() throws Exception {
        // First run: one wild Pikachu nearby, an owned Eevee and a second Pikachu far away at x
        // 60, then one Pokemon is hurt. Only one Pikachu is counted, and the Eevee is not counted.
        play("spawn pikachu", "spawn eevee owned", "spawn pikachu 60 64 0", "tick", "hurt 2 20", "tick", "quit");
        // A fresh process on the same directory, so the counts below can only come from what the
        // first run saved.
        String out = play("cmd telvaza", "type Pikachu", "press ENTER", "scroll 300 150 -20", "frame", "quit");
        assertTrue(out.contains("\"Encountered: 1\""), out);
        assertTrue(out.contains("\"Defeated: 1\""), out);
        // The only Eevee seen was owned, so its page reads 0.
        out = play("cmd telvaza", "type Eevee", "press ENTER", "frame", "quit");
        assertTrue(out.contains("\"Encountered: 0\""), out);
    }

    @Test
    void hudCountersFollowFavouritesSettingsAndF1() throws Exception {
        // The detail page opens by holding H, and the click at 353,30 on that page makes the first
        // frame show a Pikachu counter. After F1 the next frame shows nothing. Two settings clicks
        // hide the counters. Two later settings clicks bring them back with a total row.
        String out = play("spawn pikachu", "tick", "look 2", "hold H 25", "click 353 30", "press ESCAPE", "frame",
                "press F1", "frame", "press F1",
                "press E", "click 310 128", "click 100 204", "click 100 176", "press ESCAPE", "press ESCAPE", "frame",
                "press E", "click 310 128", "click 100 176", "click 100 234", "press ESCAPE", "press ESCAPE", "frame", "quit");
        // The split gives 4 pieces, so there are 3 HUD lines in all: the Pikachu line in the first
        // frame, and the total and Pikachu lines in the last frame. The F1 frame and the frame
        // with hidden counters print none.
        assertTrue(out.contains("hud text 16,13 60x9 \"Pikachu: 1\"\n"), out);
        // F1, then counters hidden in the settings: no HUD; shown again with the total
        assertEquals(4, out.split("hud text").length, out);
        // With the total shown, it takes the top position at y 13 and the species line moves 24 px
        // down to y 37.
        assertTrue(out.contains("hud text 16,13 54x9 \"Total : 1\"\nhud text 16,37 60x9 \"Pikachu: 1\""), out);
    }

    @Test
    void flushCommandsClearAndAnswer() throws Exception {
        String out = play("spawn pikachu", "tick", "cmd telvaza", "type pikachu", "press ENTER", "click 353 30", "press ESCAPE",
                "press ESCAPE", "cmd telvaza flush history", "cmd telvaza flush favorites", "cmd telvaza encounters clear",
                "frame", "cmd telvaza", "frame", "quit");
        // Each of the three subcommands answers with its own chat line.
        assertTrue(out.contains("chat: History flushed.\n"), out);
        assertTrue(out.contains("chat: Favourites flushed.\n"), out);
        assertTrue(out.contains("chat: Encounters cleared.\n"), out);
        // After flushing favourites and clearing encounters, neither of the two later frames draws
        // any HUD text.
        assertFalse(out.contains("hud "), out);
        // The config file is read after the process has exited, so it holds the run's last save.
        // Both lists were emptied by the flush commands.
        String config = Files.readString(dir.resolve("config/telvaza/telvaza_client.json"));
        assertTrue(config.contains("\"favorites\": []") && config.contains("\"history\": []"), config);
    }

    @Test
    void theInventoryButtonsOpenTheFiveScreens() throws Exception {
        // The five inventory buttons sit at x 310, 22 px apart from y 40 to y 128. Each ESCAPE
        // returns to class_490, the screen that E opened.
        String out = play("press E", "frame", "click 310 40", "press ESCAPE", "click 310 62", "press ESCAPE",
                "click 310 84", "press ESCAPE", "click 310 106", "press ESCAPE", "click 310 128", "press ESCAPE", "quit");
        assertTrue(out.contains("screen: TelvaZaHomeScreen\nscreen: class_490\nscreen: ItemSearchScreen\nscreen: class_490\n"
                + "screen: PokemonCompareScreen\nscreen: class_490\nscreen: TeamBuilderScreen\nscreen: class_490\n"
                + "screen: TelvaZaSettingsScreen\nscreen: class_490"), out);
    }

    @Test
    void settingsScreenDoesWhatItsButtonsSay() throws Exception {
        // the settings panel scrolls 90 px a wheel step of 5: the rows below are clicked once in view
        String out = play("press E", "click 310 128", "click 100 144", "press ESCAPE", "press ESCAPE", "spawn pikachu", "tick",
                "press E", "click 310 128", "click 100 144", "click 100 204", "scroll 200 100 -5",
                "click 100 146", "drag 20 39 120 99", "click 100 146", "click 150 174",
                "click 100 218", "type pikachuu", "click 260 218", "scroll 200 100 -5", "click 150 160",
                "scroll 200 100 -5", "click 100 146", "click 100 174", "scroll 200 100 -30", "frame", "click 100 118",
                "scroll 200 100 40", "click 100 56", "click 100 84", "click 100 112", "press ESCAPE", "press ESCAPE", "frame", "quit");
        // The first share attempt comes before anything was spawned, so it only answers in chat
        // and sends nothing.
        assertTrue(out.contains("chat: No encounters to share yet.\n"), out);
        // After one Pikachu has been seen, the share button sends a message naming it with its
        // count.
        assertTrue(out.contains("sent: My most encountered Pokémon is Pikachu (1 encounters)!\n"), out);
        // the total shown at the dragged position; the graph of the added species by defeats a month
        assertTrue(out.contains("hud text 116,73 54x9 \"Total : 1\""), out);
        // The widgets now sit at negative y: the panel content has scrolled far up by the time of
        // this frame.
        assertTrue(out.contains("widget class_4185 63,-194 180x20 \"Defeated\"\nwidget class_4185 63,-166 180x20 \"Month\""), out);
        // The three clear buttons near the top, clicked after scrolling back by 40, answer in this
        // order.
        assertTrue(out.contains("chat: Favourites cleared.\nchat: History cleared.\nchat: Encounters cleared.\n"), out);
        assertTrue(out.contains("hud text 116,73 54x9 \"Total : 0\""), out);
        String config = Files.readString(dir.resolve("config/telvaza/telvaza_client.json"));
        // The drag moves the counter by 100,60. Its text goes from 16,13 to 116,73, and the saved
        // position is 108,68, so the text sits 8,5 inside the saved corner.
        assertTrue(config.contains("\"counterX\": 108") && config.contains("\"counterY\": 68")
                && config.contains("\"counterOpacity\": 0.9") && config.contains("\"showTotalEncounters\": true"), config);
        // Exporting the graph leaves at least one PNG in the game directory's graph folder.
        try (var graphs = Files.list(dir.resolve("screenshots/telvaza_graphs"))) {
            assertTrue(graphs.anyMatch(f -> f.toString().endsWith(".png")));
        }
    }

    @Test
    void settingsDrawsDoneAndItsFifthSpeciesRowIsClickable() throws Exception {
        // Three more species with empty JSON, so that five different names can be added to the
        // list.
        for (String s : List.of("abra", "mew", "zubat")) GameDir.write(dir, "mods/cobblemon/data/cobblemon/species/" + s + ".json", "{}");
        // This gives a larger window at scale 1, so every later coordinate is in 854x480 space.
        List<String> cmds = new ArrayList<>(List.of("press E", "click 310 128", "window 854 480 1", "scroll 400 200 -10"));
        // Each name is entered by clicking at 210,182, typing it and clicking at 400,182, in this
        // order. Pikachu, added last, takes the fifth row.
        for (String s : List.of("abra", "mew", "zubat", "eevee", "pikachu")) cmds.addAll(List.of("click 210 182", "type " + s, "click 400 182"));
        // The frame is printed once before and once after the click on the fifth row's × at
        // 596,296.
        cmds.addAll(List.of("frame", "click 596 296", "frame", "quit"));
        String out = play(cmds.toArray(String[]::new));
        // Done below the panel's clip is drawn; the fifth row, below the 70 px list box, is removed by its ×
        assertTrue(out.contains("text 785,458 48x9 \"gui.done\""), out);
        // The Pikachu row must appear in exactly one frame, the one before its × was clicked.
        // Matching indexOf and lastIndexOf prove it was printed only once.
        String row = "text 237,292 42x9 \"Pikachu\"";
        assertTrue(out.contains(row) && out.indexOf(row) == out.lastIndexOf(row), out);
    }
}
