/*
 * Drives the encounter tracker inside the test JVM. One client on a shared static directory is
 * started once, the saved data is loaded and the handlers are registered. Each test then joins a
 * world or server, adds PokemonEntity instances and fires the end-of-tick event so the handlers
 * scan them. Counts are read per id "cobblemon:<name>" for the current world or server, so each
 * test joins its own world name first. The restart test loads every class again in a new class
 * loader, which gives new static state on the same directory.
 */
package com.telvaza.client.tracking;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvaza.GameDir;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The handlers registered by PokemonEventHandler.register(), fired as the game fires them. */
class TrackingTest {
    @TempDir static Path dir;
    static class_310 mc;

    @BeforeAll
    static void start() {
        mc = GameDir.start(dir);
        PokemonEncounterTracker.load();
        PokemonEventHandler.register();
    }

    /**
     * The Species id is cobblemon:<name>, the labels mark kinds such as "legendary", and the
     * entity sits at (x, 64, 0). A null owner makes it wild. The client is a parameter so Session
     * can use the client of its own class loader.
     */
    static PokemonEntity spawn(class_310 mc, UUID uuid, String name, double x, boolean shiny, class_1297 owner, String... labels) {
        Species species = new Species(class_2960.method_60655("cobblemon", name), name, Set.of(labels));
        PokemonEntity e = new PokemonEntity(uuid, new class_243(x, 64, 0), new Pokemon(species, shiny), owner);
        mc.field_1687.addEntity(e);
        return e;
    }

    static PokemonEntity spawn(String name, double x) { return spawn(mc, UUID.randomUUID(), name, x, false, null); }

    /**
     * Invoking END_CLIENT_TICK directly runs every registered end-tick handler once, which is
     * where the scan for nearby Pokemon happens.
     */
    static void tick(class_310 mc) { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc); }

    /**
     * Reads the count for the world or server joined last.
     */
    static int enc(String name) { return PokemonEncounterTracker.getEncountered("cobblemon:" + name); }

    /**
     * Returns the tracker's own record list, so tests can change timestamps or clear it in place
     * and the tracker sees the change.
     */
    static List<PokemonEncounterTracker.EncounterRecord> records(String name) {
        return PokemonEncounterTracker.getAllSpeciesData().get("cobblemon:" + name).encounters;
    }

    @Test
    void countsEachWildPokemonInRangeOnce() throws Exception {
        mc.joinWorld("encounters");
        spawn("pikachu", 10);
        // Pikachu at 10 and 12 are 2 blocks apart, so only one of them counts.
        spawn("pikachu", 12); // within 3 blocks of the first: a raid duplicate
        spawn("eevee", 33);   // its box starts at 32.5: out of range
        // Owned by the player: not counted.
        spawn(mc, UUID.randomUUID(), "bulbasaur", 5, false, mc.field_1724);
        spawn(mc, UUID.randomUUID(), "mewtwo", -20, false, null, "legendary");
        spawn(mc, UUID.randomUUID(), "charmander", -31, true, null);
        // Already hurt before the first scan, so it is first seen dead and never counted.
        spawn("zubat", 20).hurt(20);
        tick(mc);
        // The expected counts, in this order, are Pikachu 1, Eevee 0, Bulbasaur 0, Mewtwo 1,
        // Charmander 1 and Zubat 0. The legendary and the shiny are counted like any wild Pokemon
        // but flagged on their records.
        assertArrayEquals(new int[] {1, 0, 0, 1, 1, 0},
                new int[] {enc("pikachu"), enc("eevee"), enc("bulbasaur"), enc("mewtwo"), enc("charmander"), enc("zubat")});
        var mewtwo = records("mewtwo").get(0);
        var charmander = records("charmander").get(0);
        assertTrue(mewtwo.wasLegendary && !mewtwo.wasShiny && charmander.wasShiny && !charmander.wasLegendary);

        // After 1.1 s the next tick scans again, but the same entities must not be counted a
        // second time.
        Thread.sleep(1100); // past the handler's 1 s rescan cooldown
        tick(mc);
        assertEquals(1, enc("mewtwo"));
        assertEquals(1, enc("charmander"));
    }

    @Test
    void hidesShinyAndLegendaryEncountersForFiveMinutes() {
        mc.joinWorld("reveal");
        spawn(mc, UUID.randomUUID(), "mew", 1, false, null, "legendary");
        spawn(mc, UUID.randomUUID(), "magikarp", 9, true, null);
        spawn("rattata", -9);
        tick(mc);
        long delay = PokemonEncounterTracker.SHINY_LEGENDARY_REVEAL_DELAY_MS;
        for (String name : new String[] {"mew", "magikarp"}) {
            var r = records(name).get(0);
            // The boundary is inclusive. One millisecond before timestamp + delay the record is
            // still hidden; at exactly timestamp + delay it is revealed.
            assertFalse(PokemonEncounterTracker.isEncounterRevealed(r, r.timestamp + delay - 1), name);
            assertTrue(PokemonEncounterTracker.isEncounterRevealed(r, r.timestamp + delay), name);
        }
        var plain = records("rattata").get(0);
        // A record that is neither shiny nor legendary is revealed at its own timestamp.
        assertTrue(PokemonEncounterTracker.isEncounterRevealed(plain, plain.timestamp));
    }

    @Test
    void keepsCountsApartPerWorldAndServer() {
        mc.joinWorld("World A");
        spawn("oddish", 1);
        tick(mc);
        mc.joinWorld("World B");
        // Joining World B switches to its own count, which starts at 0.
        assertEquals(0, enc("oddish"));
        spawn("oddish", -10);
        // These two are 20 blocks apart, so both are counted, giving 2.
        spawn("oddish", 10);
        tick(mc);
        assertEquals(2, enc("oddish"));
        mc.joinServer("play.example.net:25565");
        // A server starts its own count.
        assertEquals(0, enc("oddish"));
        spawn("oddish", 25);
        tick(mc);
        mc.joinServer("other.example.net");
        assertEquals(0, enc("oddish"));
        mc.joinServer("play.example.net:25565");
        // Going back to the first server returns its earlier count of 1.
        assertEquals(1, enc("oddish"));
        mc.joinWorld("World A");
        // World A still holds the one Oddish from the start of the test.
        assertEquals(1, enc("oddish"));
    }

    @Test
    void savesLoadsRejectsEditedDataClearsAndCleansUp() throws Exception {
        Path file = dir.resolve("config/TelvaZa/pokemon_encounters.json");
        mc.joinWorld("kept");
        spawn("geodude", 1);
        tick(mc);
        mc.joinWorld("saved");
        spawn("onix", 1);
        tick(mc);
        // This is the save made after Onix was counted in "saved"; it is reused later to build an
        // edited file.
        String first = Files.readString(file);
        assertTrue(Files.exists(dir.resolve("config/TelvaZa/settings.json")));
        // Only the in-memory list is emptied. load replaces memory with the file, so the count
        // returns to 1.
        records("onix").clear(); // in memory only: load reads the saved record back
        PokemonEncounterTracker.load();
        assertEquals(1, enc("onix"));

        // clearAllData empties the current context only, on disk too
        PokemonEncounterTracker.clearAllData();
        assertEquals(0, enc("onix"));
        PokemonEncounterTracker.load();
        // Reloading after clearAllData still reads 0, so the clear was also saved to the file.
        assertEquals(0, enc("onix"));
        mc.joinWorld("kept");
        // The other world's data survives the clear.
        assertEquals(1, enc("geodude"));

        // cleanup: a year-old record goes, the newest 5000 a species stay, a species with defeats stays
        long now = System.currentTimeMillis(), yearAgo = now - 365L * 24 * 3600 * 1000 - 60_000;
        spawn("ponyta", 10);
        spawn("abra", -10);
        tick(mc);
        // yearAgo is 365 days plus one minute back. It is set on Geodude, Abra and Ponyta, whose
        // records are all older than a year. Ponyta is also given one defeat.
        for (String name : new String[] {"geodude", "abra", "ponyta"}) records(name).get(0).timestamp = yearAgo;
        PokemonEncounterTracker.getAllSpeciesData().get("cobblemon:ponyta").defeated = 1;
        var onix = new ArrayList<PokemonEncounterTracker.EncounterRecord>();
        // Onix now has 1 fresh record plus 5001 synthetic ones, from now - 5001 to now - 1, which
        // makes 5002. Keeping the newest 5000 drops the two oldest, now - 5001 and now - 5000.
        for (int i = 0; i < 5001; i++) onix.add(new PokemonEncounterTracker.EncounterRecord(now - 5001 + i, false, false));
        spawn("onix", 20);
        tick(mc);
        records("onix").addAll(onix);
        PokemonEncounterTracker.cleanupOldEncounters();
        // Reloading after the cleanup shows that its result was written to the file, not just kept
        // in memory.
        PokemonEncounterTracker.load();
        assertEquals(5000, enc("onix"));
        assertTrue(records("onix").stream().noneMatch(r -> r.timestamp == now - 5001 || r.timestamp == now - 5000));
        assertEquals(1, PokemonEncounterTracker.getDefeated("cobblemon:ponyta"));
        // Geodude and Abra are gone, since only old records were left and there were no defeats.
        // Ponyta stays because of its defeat, even with no recent records.
        assertEquals(Set.of("cobblemon:onix", "cobblemon:ponyta"), PokemonEncounterTracker.getAllSpeciesData().keySet());

        // data edited (an older save's data under the current checksum): rejected, counts reset
        JsonObject wrapper = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The file is a JSON object with a "data" member. The current wrapper gets the older data,
        // with all its other members left as they are.
        wrapper.add("data", JsonParser.parseString(first).getAsJsonObject().get("data"));
        Files.writeString(file, wrapper.toString());
        PokemonEncounterTracker.load();
        assertTrue(PokemonEncounterTracker.getAllSpeciesData().isEmpty());
        mc.joinWorld("saved");
        // The whole file was rejected, so the other world's data is gone too.
        assertTrue(PokemonEncounterTracker.getAllSpeciesData().isEmpty());
    }

    @Test
    void countsAWildPokemonDefeatedOnce() {
        mc.joinWorld("defeats");
        PokemonEntity wild = spawn("rattata", 5);
        PokemonEntity owned = spawn(mc, UUID.randomUUID(), "pidgey", -5, false, mc.field_1724);
        // Hurt before the first scan, so it is first seen dead: it has no defeat.
        spawn("zubat", 15).hurt(20); // first seen dead
        tick(mc);
        // The wild Rattata is attacked through the registered AttackEntityCallback before it is
        // hurt.
        assertEquals(class_1269.field_5811, AttackEntityCallback.EVENT.invoker()
                .interact(mc.field_1724, mc.field_1687, class_1268.field_5808, wild, new class_3966(wild)));
        wild.hurt(20);
        owned.hurt(20);
        tick(mc);
        // Two ticks after the defeat still give one defeat, so a defeat is counted once per
        // entity. Neither the owned Pidgey nor the Zubat that was already dead gets one.
        tick(mc);
        assertEquals(1, PokemonEncounterTracker.getDefeated("cobblemon:rattata"));
        assertEquals(0, PokemonEncounterTracker.getDefeated("cobblemon:pidgey"));
        assertEquals(0, PokemonEncounterTracker.getDefeated("cobblemon:zubat"));
    }

    /** Across a restart (the game and the mod in fresh classes), a counted entity is not counted again. */
    @Test
    void sameEntityNotCountedAgainAcrossRestart(@TempDir Path game) throws Exception {
        UUID uuid = UUID.randomUUID();
        assertArrayEquals(new int[] {1, 1}, restart(game, uuid));
        // The second run sees the same Snorlax uuid again and keeps it at 1. The new Jigglypuff
        // uuid raises that count to 2, which shows the counts and the counted uuids were both read
        // back from the shared directory.
        assertArrayEquals(new int[] {1, 2}, restart(game, uuid));
    }

    static int[] restart(Path game, UUID uuid) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) urls.add(Path.of(p).toUri().toURL());
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The parent is the platform loader, so the test, mod and game classes are loaded again
        // from the classpath URLs instead of being delegated to the application loader. This gives
        // new static state.
        try (URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            return (int[]) fresh.loadClass(Session.class.getName()).getMethod("run", Path.class, UUID.class).invoke(null, game, uuid);
        } finally {
            // The thread's context loader is put back, whatever the invoked run did to it.
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    /**
     * Public and static so the reflective call from the new loader can reach run. Inside run,
     * every class it names resolves in that new loader.
     */
    public static class Session {
        /** Starts as the client does, sees the Pokemon uuid and one new Pokemon; the two counts. */
        public static int[] run(Path game, UUID uuid) {
            class_310 mc = GameDir.start(game);
            PokemonEncounterTracker.load();
            PokemonEventHandler.register();
            mc.joinWorld("restart");
            spawn(mc, uuid, "snorlax", 4, false, null);
            spawn(mc, UUID.randomUUID(), "jigglypuff", -4, false, null);
            tick(mc);
            return new int[] {enc("snorlax"), enc("jigglypuff")};
        }
    }
}
