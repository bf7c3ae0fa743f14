// Stand-in for Minecraft's Language (class_2477): not the real game. Reads assets/*/lang/en_us.json
// of the mod's own resources and of every mod container (mods/MODID/) of the game directory.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class class_2477 {
    private static class_2477 instance;
    private final Map<String, String> entries;

    private class_2477(Map<String, String> entries) { this.entries = entries; }

    /** getInstance */
    public static synchronized class_2477 method_10517() {
        if (instance == null) instance = load();
        return instance;
    }

    /** Stand-in only: reads the lang files again (the client does so when it starts). */
    public static synchronized void reload() { instance = load(); }

    private static class_2477 load() {
        Map<String, String> map = new HashMap<>();
        try {
            // Only en_us is read, and on the class path only the telvaza namespace; the game reads
            // the chosen language over en_us for every namespace of every resource pack.
            var urls = class_2477.class.getClassLoader().getResources("assets/telvaza/lang/en_us.json");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                try (InputStream in = u.openStream()) { read(new InputStreamReader(in, StandardCharsets.UTF_8), map); }
            }
            Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
            if (Files.isDirectory(mods)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(mods)) {
                    for (Path mod : ds) {
                        Path assets = mod.resolve("assets");
                        if (!Files.isDirectory(assets)) continue;
                        try (DirectoryStream<Path> ns = Files.newDirectoryStream(assets)) {
                            for (Path n : ns) {
                                Path f = n.resolve("lang/en_us.json");
                                // A key found in several files keeps the value read last, in
                                // directory-listing order rather than a resource-pack order.
                                if (Files.isRegularFile(f)) read(Files.newBufferedReader(f, StandardCharsets.UTF_8), map);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Language load failed: " + e);
        }
        return new class_2477(map);
    }

    private static void read(Reader r, Map<String, String> map) throws Exception {
        try (r) {
            JsonElement el = JsonParser.parseReader(r);
            if (!el.isJsonObject()) return;
            JsonObject o = el.getAsJsonObject();
            for (var e : o.entrySet()) if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
        }
    }

    /** hasTranslation */
    public boolean method_4678(String key) { return entries.containsKey(key); }

    /** get(key, fallback) */
    public String method_48307(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    /** get(key) */
    public String method_4679(String key) { return method_48307(key, key); }

    /** Stand-in only: every translation key, read by the stand-in item registry. */
    public Map<String, String> entries() { return Collections.unmodifiableMap(entries); }
}
