/*
 * Holds one process-wide catalogue of species, spawn entries, moves, abilities and loot tables as
 * Gson JsonObjects. Callers fill it through the put/add methods and read it through getters,
 * counters and lenient finders. Static overlay hooks can replace species lookups and the spawn
 * list when they are read. Moves load lazily: getMove, moveIds and findMove first call
 * ensureShowdownLoaded, which parses a moves.js entry from a showdown.zip classpath resource into
 * small objects holding type, category, power and accuracy. clear() empties every catalogue and
 * resets the loaded flag, so the next move read parses the zip again.
 */
package com.telvaza.data;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Single-element enum, so INSTANCE is the only instance and every caller shares the same maps.
 */
public enum TropiIndex {
    INSTANCE;

    // --- catálogos ---
    private final Map<String, JsonObject> species = new ConcurrentHashMap<>();
    /**
     * Keeps spawn entries in insertion order and allows duplicates; it is not keyed by id.
     */
    private final List<JsonObject> spawns = Collections.synchronizedList(new ArrayList<>());

    /**
     * Parsed moves are stored under normalizeId keys, but putMove is public and accepts any key.
     */
    private final Map<String, JsonObject> moves     = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> abilities = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> lootTables = new ConcurrentHashMap<>();

    /**
     * Set once the zip has been tried, whether or not it loaded, and reset only by clear().
     */
    private volatile boolean showdownLoaded = false;

    // === Hooks de overlay ===
    private static Function<String, JsonObject> speciesOverlayHook = null;
    /**
     * Receives the live spawn list, and its return value is what getSpawnEntriesUnsafe hands out.
     */
    private static Function<List<JsonObject>, List<JsonObject>> spawnOverlayHook = null;

    public static void setSpeciesOverlayHook(Function<String, JsonObject> hook) {
        speciesOverlayHook = hook;
    }

    public static void setSpawnOverlayHook(Function<List<JsonObject>, List<JsonObject>> hook) {
        spawnOverlayHook = hook;
    }

    // --- lifecycle ---
    public void clear() {
        species.clear();
        spawns.clear();
        moves.clear();
        abilities.clear();
        lootTables.clear();
        // Resetting the flag makes the next move lookup reload the zip.
        showdownLoaded = false;
    }

    // --- putters ---
    public void putSpecies(String id, JsonObject json) { species.put(id, json); }
    public void addSpawn(JsonObject json)              { spawns.add(json); }
    public void putMove(String id, JsonObject json)    { moves.put(id, json); }
    public void putAbility(String id, JsonObject json) { abilities.put(id, json); }
    public void putLoot(String id, JsonObject json)    { lootTables.put(id, json); }

    // --- contadores ---
    public int getSpeciesCount()     { return species.size(); }
    public int getSpawnEntriesCount(){ return spawns.size(); }
    public int getMovesCount()       { return moves.size(); }
    public int getAbilitiesCount()   { return abilities.size(); }
    public int getLootCount()        { return lootTables.size(); }

    // --- getters ---
    public Optional<JsonObject> getSpecies(String id) {
        // Overlay si hay hook activo
        JsonObject base = species.get(id);
        // The hook is consulted only for ids already in the base map, so an unknown id stays empty
        // even if the hook could build one.
        if (base == null) return Optional.empty();
        if (speciesOverlayHook != null) {
            JsonObject modified = speciesOverlayHook.apply(id);
            if (modified != null) return Optional.of(modified);
        }
        return Optional.of(base);
    }

    public Optional<JsonObject> getMove(String id) {
        ensureShowdownLoaded();
        return Optional.ofNullable(moves.get(id));
    }

    public Optional<JsonObject> getAbility(String id) {
        // Nothing here loads abilities; this map holds only what putAbility has stored.
        return Optional.ofNullable(abilities.get(id));
    }

    public Optional<JsonObject> getLoot(String id) {
        return Optional.ofNullable(lootTables.get(id));
    }

    public Set<String> moveIds()       {
        ensureShowdownLoaded();
        // Read-only but live view, so moves added later show through it.
        return Collections.unmodifiableSet(moves.keySet());
    }
    public Set<String> abilityIds()    { return Collections.unmodifiableSet(abilities.keySet()); }

    public List<JsonObject> getSpawnEntriesUnsafe() {
        if (spawnOverlayHook != null) {
            // With no hook, the stored synchronized list itself is returned, not a copy, so
            // callers can change the catalogue through it.
            return spawnOverlayHook.apply(spawns);
        }
        return spawns;
    }

    public Set<String> speciesIds()
    {
        return Collections.unmodifiableSet(species.keySet());
    }
    public Map<String, JsonObject> getAllSpecies()
    {
        // Devolvemos una vista inmutable del mapa
        return Collections.unmodifiableMap(species);
    }


    /** Normalización simple: trim + minúsculas. */
    private static String norm(String s) {
        // Null becomes the empty string, which findMove treats as no match.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Solo la parte del id después de ':' (si existe). "cobblemon:fake_tackle" -> "fake_tackle" */
    private static String pathPart(String id) {
        String k = norm(id);
        int i = k.indexOf(':');
        return (i >= 0) ? k.substring(i + 1) : k;
    }

    /**
     * Encuentra el JSON de un movimiento por su id:
     * 1) exact id normalizado
     * 2) solo path (sin namespace)
     * 3) con prefijo cobblemon:
     * 4) match por path final (cubre alias como "fake_tackle" → "sharpen/fake_tackle")
     */
    public Optional<JsonObject> findMove(String moveId) {
        ensureShowdownLoaded();
        // Input gets only trim and lowercase, while parsed keys went through normalizeId, so
        // spaces or hyphens in the input match only through keys stored that way.
        String n = norm(moveId);
        if (n.isEmpty()) return Optional.empty();

        JsonObject j = moves.get(n);
        if (j != null) return Optional.of(j);

        // Example: "Cobblemon:Fake_Tackle" gives n "cobblemon:fake_tackle" and simple
        // "fake_tackle".
        String simple = n.contains(":") ? n.substring(n.indexOf(':') + 1) : n;

        j = moves.get(simple);
        if (j != null) return Optional.of(j);

        j = moves.get("cobblemon:" + simple);
        if (j != null) return Optional.of(j);

        // Linear scan that returns the first hit in ConcurrentHashMap iteration order, which is
        // not defined, so when several keys end in "/"+simple the one returned can vary.
        for (Map.Entry<String, JsonObject> e : moves.entrySet()) {
            String k = norm(e.getKey());
            if (k.equals(simple) || k.endsWith("/" + simple) ||
                    (k.contains(":") && k.substring(k.indexOf(':') + 1).equals(simple))) {
                return Optional.of(e.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Encuentra el loot table de una especie.
     * Estrategia:
     * 1) exact id normalizado
     * 2) prueba con prefijo canónico "cobblemon:"+path
     * 3) escanea todo y compara por "path" (parte tras ':')
     * 4) escanea todo buscando un path que termine en "/"+path
     */
    public Optional<JsonObject> findLootForSpecies(String speciesId) {
        String full = norm(speciesId);
        // Example: "cobblemon:pikachu" gives simple "pikachu"; an id without ':' keeps the whole
        // string.
        String simple = full.contains(":") ? full.substring(full.indexOf(':') + 1) : full;

        // 1) exact
        JsonObject exact = lootTables.get(full);
        if (exact != null) return Optional.of(exact);

        // 2) canónico cobblemon:
        JsonObject cob = lootTables.get("cobblemon:" + simple);
        if (cob != null) return Optional.of(cob);

        // 3) escaneo por path
        for (Map.Entry<String, JsonObject> e : lootTables.entrySet()) {
            String k = norm(e.getKey());
            int i = k.indexOf(':');
            // Skips keys without a namespace and keys that start with ':'.
            if (i <= 0) continue;
            String path = k.substring(i + 1);
            if (path.equals(simple)) {
                return Optional.of(e.getValue());
            }
        }

        // 4) path con subcarpeta, p. ej. "cobblemon:pokemon/18"
        for (Map.Entry<String, JsonObject> e : lootTables.entrySet()) {
            String pp = pathPart(e.getKey());
            // Example: key "cobblemon:pokemon/18" has path "pokemon/18" and matches simple "18".
            if (pp.endsWith("/" + simple)) {
                return Optional.of(e.getValue());
            }
        }
        return Optional.empty();
    }
    /**
     * Synchronized so only one thread parses the zip; the flag is set in finally, so a failed or
     * missing load is not retried before the next clear() and moves stay empty.
     */
    public synchronized void ensureShowdownLoaded() {
        if (showdownLoaded) return;
        try {
            String path = "data/cobblemon/showdown.zip";

            // The context, class and system class loaders are tried in that order, and the first
            // non-null stream is used.
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            InputStream in = context == null ? null : context.getResourceAsStream(path);

            if (in == null) {
                in = TropiIndex.class.getClassLoader().getResourceAsStream(path);
            }
            if (in == null) {
                in = ClassLoader.getSystemResourceAsStream(path);
            }

            if (in == null) {
                // Marking the flag here stops later calls from searching the classpath again.
                showdownLoaded = true; // ya no seguir reintentando
                return;
            }

            try (ZipInputStream zis = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName().toLowerCase(Locale.ROOT);
                    // Every entry whose name ends in moves.js is parsed into the same map, so a
                    // later file overwrites keys from an earlier one.
                    if (name.endsWith("moves.js")) {
                        // Closing this reader would also close the zip stream and end the loop, so
                        // only zis is closed, by the try-with-resources.
                        Reader r = new InputStreamReader(zis, StandardCharsets.UTF_8);
                        loadMovesFromShowdownJs(r);
                    }
                }

            }
        } catch (Exception ex) {
            // Errors are printed and swallowed, and finally still sets the flag, so moves keep
            // whatever was parsed before the failure.
            ex.printStackTrace();
        } finally {
            showdownLoaded = true;
        }
    }

    private void loadMovesFromShowdownJs(Reader r) throws IOException {
        // The whole entry is read into memory first, since the parser below scans it by index.
        StringBuilder sb = new StringBuilder(1_048_576);
        char[] buf = new char[8192];
        int n;
        while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
        String src = sb.toString();

        // Without either marker nothing is loaded and the moves map stays empty.
        int start = src.indexOf("const Moves =");
        if (start < 0) start = src.indexOf("exports.Moves");
        if (start < 0) return;

        int brace = src.indexOf('{', start);
        if (brace < 0) return;

        // depth 0 means scanning for the next "key:"; depth above 0 means inside a move object,
        // counting braces until they balance.
        int i = brace + 1;
        int depth = 0;
        String key = null;
        int objStart = -1;

        // Parsea el mapa top-level:  key : { ... }
        while (i < src.length()) {
            char c = src.charAt(i);

            if (depth > 0) {
                // Recorte del objeto del movimiento con balanceo de llaves
                if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    // Depth back to 0 means the move's own closing brace was reached; the block
                    // spans from its opening brace through i.
                    if (depth == 0 && key != null && objStart >= 0) {
                        String block = src.substring(objStart, i + 1);

                        // Extraer campos básicos con regex (tolerantes)
                        String type = matchStringField(block, "type");                 // e.g., "Normal"
                        String category = matchStringField(block, "category");         // "Physical" | "Special" | "Status"
                        Integer power = matchIntField(block, "basePower");             // 0 para status
                        Integer accuracy = matchAccuracyField(block);                  // 100 | número | null

                        JsonObject packed = new JsonObject();
                        if (type != null)     packed.addProperty("type", type);
                        if (category != null) packed.addProperty("category", category);
                        if (power != null)    packed.addProperty("power", power);
                        if (accuracy != null) packed.addProperty("accuracy", accuracy);

                        // A repeated move id overwrites the earlier entry.
                        putMove(key, packed);

                        key = null;
                        objStart = -1;
                    }
                }
                i++;
                continue;
            }

            // Saltar espacios
            while (i < src.length() && Character.isWhitespace(src.charAt(i))) i++;
            // A '}' at depth 0 closes the top-level Moves object and ends parsing.
            if (i < src.length() && src.charAt(i) == '}') break;

            // Leer key (hasta ':' o '{' o '\n')
            int keyStart = i;
            while (i < src.length() && src.charAt(i) != ':' && src.charAt(i) != '{' && src.charAt(i) != '\n') i++;
            // If the scan stopped at '{' or a newline instead of ':', the fallthrough below skips
            // one character and tries again.
            if (i < src.length() && src.charAt(i) == ':') {
                String rawKey = src.substring(keyStart, i).trim();
                if ((rawKey.startsWith("\"") && rawKey.endsWith("\"")) ||
                        (rawKey.startsWith("'")  && rawKey.endsWith("'"))) {
                    rawKey = rawKey.substring(1, rawKey.length() - 1);
                }
                // Example: the key 'Baby-Doll Eyes' loses its quotes and becomes "baby_doll_eyes".
                String id = normalizeId(rawKey);

                // Buscar inicio de objeto movimiento
                while (i < src.length() && src.charAt(i) != '{') i++;
                if (i < src.length() && src.charAt(i) == '{') {
                    key = id;
                    objStart = i;
                    depth = 1;
                    i++;
                }
                continue;
            }
            // Línea sin key (p. ej. comentario): saltarla
            i++;
        }
    }

    // --------- Helpers y normalización de IDs (sin deps) ---------

    private static String matchStringField(String block, String field) {
        // Case-insensitive and built on each call; only double-quoted, non-empty values are
        // captured.
        Pattern p = Pattern.compile(field + "\\s*:\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(block);
        return m.find() ? m.group(1) : null;
    }

    private static Integer matchIntField(String block, String field) {
        Pattern p = Pattern.compile(field + "\\s*:\\s*(-?\\d+)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(block);
        if (m.find()) {
            // A number too large for int makes parseInt throw, and the field is then left out.
            try { return Integer.parseInt(m.group(1)); } catch (Exception ignore) {}
        }
        return null;
    }

    private static Integer matchAccuracyField(String block) {
        // En Moves.js, accuracy suele ser number | true | false
        Matcher mNum = Pattern.compile("accuracy\\s*:\\s*(-?\\d+)", Pattern.CASE_INSENSITIVE).matcher(block);
        if (mNum.find()) {
            try { return Integer.parseInt(mNum.group(1)); } catch (Exception ignore) {}
        }
        Matcher mTrue = Pattern.compile("accuracy\\s*:\\s*true", Pattern.CASE_INSENSITIVE).matcher(block);
        if (mTrue.find()) return 100; // true se toma como "100%"
        Matcher mFalse = Pattern.compile("accuracy\\s*:\\s*false", Pattern.CASE_INSENSITIVE).matcher(block);
        if (mFalse.find()) return null;
        return null;
    }

    /** Normaliza un id al estilo showdown. */
    private static String normalizeId(String raw) {
        if (raw == null) return "";
        // NFD splits letters from their accents, and the combining marks are then removed, so "é"
        // becomes "e".
        String id = java.text.Normalizer.normalize(raw, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", ""); // quita acentos
        id = id.trim().toLowerCase(Locale.ROOT);
        id = id.replace(' ', '_').replace('-', '_');
        id = id.replace("'", "").replace("'", "").replace("'", "").replace("\u00b4", "");
        // Any other character run becomes one underscore; ':' survives so namespaces stay.
        id = id.replaceAll("[^a-z0-9_:]+", "_");
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        // Example: "-Foo Bar-" becomes "_foo_bar_" above and "foo_bar" here.
        id = id.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return id;
    }
}
