// Stand-in for Cobblemon's PokemonSpecies registry: not the real mod. Reads
// data/cobblemon/species/**/*.json of the cobblemon container (mods/cobblemon/ of the game
// directory) on first use; the id is cobblemon:FILE_NAME.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private static Map<class_2960, Species> species;

    private PokemonSpecies() {}

    /** Stand-in only: reads the species again on next use (a new game directory). */
    public static synchronized void reload() { species = null; }

    /**
     * Reads only the cobblemon mod's species files, once, keeping just name and labels; Cobblemon
     * itself loads species as data-pack data with full stats.
     */
    private static synchronized Map<class_2960, Species> all() {
        if (species != null) return species;
        Map<class_2960, Species> map = new LinkedHashMap<>();
        FabricLoader.getInstance().getModContainer("cobblemon")
                .flatMap(c -> c.findPath("data/cobblemon/species"))
                .ifPresent(root -> {
                    try (Stream<Path> walk = Files.walk(root)) {
                        walk.filter(p -> p.toString().endsWith(".json")).sorted().forEach(p -> {
                            String leaf = p.getFileName().toString();
                            class_2960 id = class_2960.method_12829("cobblemon:" + leaf.substring(0, leaf.length() - 5));
                            if (id == null) return;
                            try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                                JsonElement el = JsonParser.parseReader(r);
                                if (!el.isJsonObject()) return;
                                JsonObject o = el.getAsJsonObject();
                                String name = o.has("name") ? o.get("name").getAsString() : id.method_12832();
                                Set<String> labels = new LinkedHashSet<>();
                                if (o.has("labels") && o.get("labels").isJsonArray())
                                    o.getAsJsonArray("labels").forEach(l -> labels.add(l.getAsString()));
                                map.put(id, new Species(id, name, labels));
                            } catch (Exception e) {
                                System.err.println("Species read failed " + p + ": " + e);
                            }
                        });
                    } catch (Exception e) {
                        System.err.println("Species walk failed: " + e);
                    }
                });
        species = map;
        return map;
    }

    public static Species getByIdentifier(class_2960 id) {
        return id == null ? null : all().get(id);
    }

    public static Collection<Species> getSpecies() {
        return Collections.unmodifiableCollection(all().values());
    }
}
