/*
 * Fills the shared TropiIndex with the data bundled inside the Cobblemon mod.
 * loadCobblemonDefaults empties the index, finds the cobblemon mod container, then walks its
 * species folder, up to two spawn pool folders and its whole data folder for loot tables, and logs
 * the resulting counts. Each walker reads every regular .json file as UTF-8 with Gson; a file that
 * fails to open or parse is logged and skipped while the walk goes on with the next file. Clearing
 * must come first, since the three walkers only add entries and never remove them.
 */
package com.telvaza.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indicizzatore default (Cobblemon):
 * - Carica tutte le species in data/cobblemon/species
 * - Carica tutti gli spawn in data/spawn_pool_world e data/cobblemon/spawn_pool_world
 * - Carica tutte le loot tables in data/<ns>/loot_table/**.json
 */
public final class TropiDefaultsLoader {
    private static final Logger LOG = LoggerFactory.getLogger("telvaza");

    private TropiDefaultsLoader() {}

    public static void loadCobblemonDefaults() {
        // Emptying the index first lets a repeated call rebuild it from scratch; when Cobblemon is
        // missing, the early return below leaves the index empty rather than holding stale data.
        TropiIndex.INSTANCE.clear();

        Optional<ModContainer> cobblemon = FabricLoader.getInstance().getModContainer("cobblemon");
        if (cobblemon.isEmpty()) {
            LOG.error("Cobblemon mod not found! Cannot load defaults.");
            return;
        }
        ModContainer mc = cobblemon.get();

        // Species
        mc.findPath("data/cobblemon/species").ifPresent(TropiDefaultsLoader::walkSpeciesFolder);

        // Spawns
        mc.findPath("data/spawn_pool_world").ifPresent(TropiDefaultsLoader::walkSpawnFolder);
        // Each spawn root is walked only if the mod actually contains it, and entries from both go
        // into the same index one after the other.
        mc.findPath("data/cobblemon/spawn_pool_world").ifPresent(TropiDefaultsLoader::walkSpawnFolder);

        // Loot tables (scansiona tutti i namespace in data/ che contengono loot_tables)
        loadLootTables(mc);

        // The counts are read after all three loaders have run, so they reflect the combined
        // result of this call.
        LOG.info("Loaded Cobblemon defaults: species={}, spawns={}, loot={}",
                TropiIndex.INSTANCE.getSpeciesCount(),
                TropiIndex.INSTANCE.getSpawnEntriesCount(),
                TropiIndex.INSTANCE.getLootCount());
    }

    // ---------------- species ----------------

    private static void walkSpeciesFolder(Path root) {
        // try-with-resources closes the walk stream, which keeps directory handles open until it
        // is closed.
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                .forEach(p -> {
                    try (BufferedReader br = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        JsonElement el = JsonParser.parseReader(br);
                        if (el.isJsonObject()) {
                            String leaf = p.getFileName().toString(); // es: "hoothoot.json"
                            // The id comes from the file name alone, e.g. "hoothoot.json" gives
                            // "cobblemon:hoothoot", so the subfolder a file sits in plays no part
                            // in its id.
                            if (leaf.endsWith(".json")) leaf = leaf.substring(0, leaf.length() - 5);
                            String id = "cobblemon:" + leaf;
                            TropiIndex.INSTANCE.putSpecies(id, el.getAsJsonObject());
                        }
                    } catch (Exception ex) {
                        // Catching per file keeps one unreadable species from aborting the rest of
                        // the walk.
                        LOG.error("Species read failed {}: {}", p, ex.toString());
                    }
                });
        } catch (Exception e) {
            LOG.error("Walk species failed for {}: {}", root, e.toString());
        }
    }

    // ---------------- spawns ----------------

    private static void walkSpawnFolder(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                .forEach(p -> {
                    try (BufferedReader br = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        JsonElement el = JsonParser.parseReader(br);
                        // A spawn file may hold either a top-level array of entries or a single
                        // object; array items that are not objects, and any other JSON kind, are
                        // ignored.
                        if (el.isJsonArray()) {
                            for (JsonElement x : el.getAsJsonArray()) {
                                if (x.isJsonObject()) {
                                    TropiIndex.INSTANCE.addSpawn(x.getAsJsonObject());
                                }
                            }
                        } else if (el.isJsonObject()) {
                            TropiIndex.INSTANCE.addSpawn(el.getAsJsonObject());
                        }
                    } catch (Exception ex) {
                        LOG.error("Spawn read failed {}: {}", p, ex.toString());
                    }
                });
        } catch (Exception e) {
            LOG.error("Walk spawns failed for {}: {}", root, e.toString());
        }
    }

    // ---------------- loot tables ----------------

    /**
     * Scansiona le cartelle <ns>/loot_table/... sotto la cartella "data" della mod.
     */
    private static void loadLootTables(ModContainer mc) {
        // Percorriamo TUTTA la cartella "data" della Cobblemon che contiene loot tables sotto namespace vari.
        mc.findPath("data").ifPresent(dataRoot -> {
            try (Stream<Path> walk = Files.walk(dataRoot)) {
                walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                    .forEach(p -> {
                        // Backslashes become slashes so the "/loot_table/" check also works with
                        // Windows paths.
                        String rel = dataRoot.relativize(p).toString().replace('\\', '/'); 
                        // tipico: minecraft/loot_table/... oppure cobblemon/loot_table/... ecc.
                        if (!rel.contains("/loot_table/")) return;

                        // Costruisci l'ID:
                        // prima parte = namespace
                        // la parte successiva dopo /loot_table/ = path senza .json
                        try (BufferedReader br = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                            JsonElement el = JsonParser.parseReader(br);
                            // Only object-shaped files that contain a "pools" key are stored;
                            // anything else under a loot_table folder is skipped without a log
                            // line.
                            if (!el.isJsonObject()) return;
                            JsonObject obj = el.getAsJsonObject();
                            if (!obj.has("pools")) return; // salta se nel json non ci sono i "pools"
                            
                            int firstSlash = rel.indexOf('/');
                            // The namespace is the first path segment under data, so
                            // "cobblemon/loot_table/x.json" yields "cobblemon"; a path with no
                            // slash is dropped.
                            if (firstSlash < 0) return;
                            String ns = rel.substring(0, firstSlash);
                            // This index is never negative here, because the same substring was
                            // already required by the contains check above.
                            int lt = rel.indexOf("/loot_table/");
                            // For example, "minecraft/loot_table/chests/x.json" becomes
                            // "minecraft:chests/x". Only the first "/loot_table/" counts.
                            String inner = rel.substring(lt + "/loot_table/".length());
                            if (inner.endsWith(".json")) inner = inner.substring(0, inner.length() - 5);
                            String id = ns + ":" + inner;

                            TropiIndex.INSTANCE.putLoot(id, obj);
                        } catch (Exception ex) {
                            LOG.error("Loot table read failed {}: {}", p, ex.toString());
                        }
                    });
            } catch (Exception e) {
                // A failure while walking the data folder is logged once, and any loot tables
                // stored before it stay in the index.
                LOG.error("Walk data/ failed: {}", e.toString());
            }
        });
    }
}
