/*
 * Stores teams as pretty-printed UTF-8 JSON under the loader's config directory. There is one
 * current-team file, and a teams folder holds named presets. Every save writes the whole team
 * through Gson and replaces any file with the same name. Loads read back a Team, and deletes do
 * nothing when the file does not exist. Only the save and list paths create the folder first.
 */
package com.telvaza.team.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

public class TeamRepository {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("TelvaZa/teams");
    private static final Path CURRENT = FabricLoader.getInstance().getConfigDir().resolve("TelvaZa/current_team.json");

    /**
     * createDirectories also creates the missing TelvaZa parent. The second existence check
     * turns a directory that still does not exist into an IOException.
     */
    private static void ensureDir() throws IOException {
        if (!Files.exists(DIR)) Files.createDirectories(DIR);
        // sanity kontrol
        if (!Files.exists(DIR)) throw new IOException("dir");
    }

    // Current
    public static void saveCurrent(Team t) throws IOException {
        ensureDir();
        try (Writer w = Files.newBufferedWriter(CURRENT, StandardCharsets.UTF_8)) {
            GSON.toJson(t, w);
        }
    }

    public static Team loadCurrent() throws IOException {
        // A missing file returns null instead of throwing, so callers must treat null as "no
        // current team"; Gson also gives null for an empty file.
        if (!Files.exists(CURRENT)) return null;
        try (Reader r = Files.newBufferedReader(CURRENT, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Team.class);
        }
    }

    public static void deleteCurrent() throws IOException {
        if (Files.exists(CURRENT)) Files.delete(CURRENT);
    }

    // Presets
    public static List<Path> listPresets() throws IOException {
        ensureDir();
        try (var s = Files.list(DIR)) {
            // Returns only names ending in .json, sorted by file name, so the order does not
            // depend on how the file system lists entries.
            return s.filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .collect(Collectors.toList());
        }
    }

    public static Path saveAs(Team t, String name) throws IOException {
        ensureDir();
        // Each character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "My Team!" is saved as My_Team_.json; a null name gives team.json, and an
        // existing file with that name is overwritten.
        String safe = name == null ? "team" : name.replaceAll("[^a-zA-Z0-9._-]", "_");
        Path f = DIR.resolve(safe + ".json");
        try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
            GSON.toJson(t, w);
        }
        return f;
    }

    public static Team load(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Team.class);
        }
    }

    public static void delete(Path file) throws IOException {
        if (Files.exists(file)) Files.delete(file);
    }
}
