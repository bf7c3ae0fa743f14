package com.telvaza.client.tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Suivi des rencontres et des défaites de Pokémon, par contexte (solo/serveur).
 * Les données Shiny/Legendary sont masquées pendant 5 minutes après l'apparition.
 */

public class PokemonEncounterTracker {

    /**
     * Pretty printing applies both to the file wrapper and to the JSON that is Base64-encoded.
     * Changing it changes the bytes that get checksummed, but only for files written afterwards.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Stockage organisé par contexte (solo/serveur)
    private static final Map<String, Map<String, SpeciesStats>> CONTEXTS = new ConcurrentHashMap<>();
    
    // Entités déjà vues dans cette session pour éviter double-comptage
    private static final Map<UUID, Long> SEEN_ENTITIES = new ConcurrentHashMap<>();
    /**
     * This in-memory window is much shorter than ENTITY_PERSIST_TTL_MS (12 h). In markEncountered
     * the persisted check runs first, so it normally decides before this window matters.
     */
    private static final long ENTITY_MEMORY_MS = 5 * 60_000L; // 5 minutes pour éviter les double-comptages

    // Période de rétention de 1 an (365 jours)
    private static final long RETENTION_PERIOD_MS = 365L * 24L * 60L * 60L * 1000L; // 365 jours

    // Limite maximale d'encounters par espèce
    private static final int MAX_ENCOUNTERS_PER_SPECIES = 5000; // Prune si dépassement

    // Durée de conservation des UUID rencontrés récemment (sauvegardés dans _meta)
    private static final long ENTITY_PERSIST_TTL_MS = 12L * 60L * 60L * 1000L; // 12 heures

    // Délai de révélation des données Shiny/Legendary
    public static final long SHINY_LEGENDARY_REVEAL_DELAY_MS = 5 * 60 * 1000L; // 5 minutes

    /**
     * Keys are UUID strings because they round-trip as JSON object keys under _meta.recent_seen.
     * Values are epoch milliseconds. The map is shared by all contexts.
     */
    private static final Map<String, Long> RECENT_ENTITIES_PERSIST = new ConcurrentHashMap<>();

    /** Un enregistrement d'encounter avec timestamp */
    public static class EncounterRecord {
        /**
         * Epoch milliseconds from System.currentTimeMillis, or the load time when the stored value
         * is missing.
         */
        public long timestamp;
        public boolean wasShiny;      // true si shiny (données masquées)
        public boolean wasLegendary;  // true si legendary (données masquées)
        
        public EncounterRecord(long timestamp, boolean wasShiny, boolean wasLegendary) {
            this.timestamp = timestamp;
            this.wasShiny = wasShiny;
            this.wasLegendary = wasLegendary;
        }
    }

    /**
     * defeated is independent of the encounters list. A species can have defeats and no
     * encounters, and it still survives cleanup.
     */
    public static class SpeciesStats {
        public List<EncounterRecord> encounters = new ArrayList<>();
        public int defeated = 0; // Compteur séparé des rencontres
    }

    /**
     * Identifie le contexte actuel (solo ou multijoueur).
     */
    private static String getCurrentContext() {
        class_310 mc = class_310.method_1551();
        
        // With no field_1687, data goes to the shared "unknown" bucket and is saved under that key
        // like any other context.
        if (mc.field_1687 == null) {
            return "unknown";
        }
        
        class_642 serverData = mc.method_1558();
        
        if (serverData != null) {
            // Multijoueur
            String serverAddr = serverData.field_3761;
            // An empty or null address maps to "server_server_unknown", so all such servers share
            // one bucket.
            if (serverAddr == null || serverAddr.isEmpty()) {
                serverAddr = "server_unknown";
            }
            // Sanitize pour nom de fichier
            serverAddr = serverAddr.replace(":", "_").replace("/", "_").replace("\\", "_");
            // Only ':', '/' and '\' are replaced. For example "host:25565" becomes
            // "server_host_25565". Any other character is kept in the key.
            return "server_" + serverAddr;
        } else {
            // Solo
            String worldName = "singleplayer";
            // Any exception while reading the world name silently keeps "singleplayer".
            try {
                if (mc.method_1576() != null) {
                    worldName = mc.method_1576().method_27728().method_150();
                }
            } catch (Exception e) {
                // Fallback
            }
            worldName = worldName.replace(":", "_").replace("/", "_").replace("\\", "_");
            return "solo_" + worldName;
        }
    }

    /**
     * Récupère ou crée les stats du contexte actuel.
     */
    private static Map<String, SpeciesStats> getContextData() {
        String context = getCurrentContext();
        // The context is resolved on every call, so switching world or server redirects all reads
        // and writes. computeIfAbsent creates each context map only once.
        return CONTEXTS.computeIfAbsent(context, k -> new ConcurrentHashMap<>());
    }

    /** Marque une entité comme rencontrée (anti double-comptage par session). */
    public static void markEncountered(UUID entityUUID, String speciesId, boolean isShiny, boolean isLegendary) {
        // Null ids and blank species ids are the only rejected inputs.
        if (entityUUID == null || speciesId == null || speciesId.isBlank()) return;
        
        long now = System.currentTimeMillis();

        // Gestion des doublons persistants (évite de recompter une entité déjà enregistrée récemment)
        String key = entityUUID.toString();
        Long lastPersist = RECENT_ENTITIES_PERSIST.get(key);
        // Checked first because this map is reloaded from disk. An entity recorded in a previous
        // session stays suppressed for 12 h.
        if (lastPersist != null && now - lastPersist < ENTITY_PERSIST_TTL_MS) return;

        // Éviter de compter deux fois la même entité dans une fenêtre de temps assez courte
        Long lastSeen = SEEN_ENTITIES.get(entityUUID);
        // The second guard only catches what the persisted map missed, for example after
        // clearAllData.
        if (lastSeen != null && now - lastSeen < ENTITY_MEMORY_MS) return;
        
        // Mettre à jour les deux caches
        SEEN_ENTITIES.put(entityUUID, now);
        // Both caches are updated before the stats. The entity stays suppressed for the window
        // even if the save below fails.
        RECENT_ENTITIES_PERSIST.put(key, now);

        Map<String, SpeciesStats> contextData = getContextData();
        // Keys are stored normalized, e.g. " Mod:Mr-Mime" becomes "mod:mr_mime". Getters normalize
        // the same way, so lookups match.
        SpeciesStats stats = contextData.computeIfAbsent(normalizeId(speciesId), k -> new SpeciesStats());
        stats.encounters.add(new EncounterRecord(now, isShiny, isLegendary));
        // Every accepted encounter rewrites the whole file, covering all contexts.
        save();
    }

    /** Marque un Pokémon comme vaincu. Compteur global, incrémenté une fois par vaincu. */
    public static void markDefeated(UUID entityUUID, String speciesId) {
        // Nothing here de-duplicates by UUID. Each call adds one defeat, so callers must guarantee
        // a single call per defeated entity.
        if (entityUUID == null || speciesId == null || speciesId.isBlank()) return;
        
        String normalized = normalizeId(speciesId);
        Map<String, SpeciesStats> contextData = getContextData();
        SpeciesStats stats = contextData.computeIfAbsent(normalized, k -> new SpeciesStats());
        
        // Juste incrémenter le compteur des vaincus
        stats.defeated++;
        // Le cache (ALREADY_COUNTED_DEFEATS) empêche le double-comptage entre tentatives successives
        save();
    }

    /** Getters */
    public static int getEncountered(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) return 0;
        Map<String, SpeciesStats> contextData = getContextData();
        SpeciesStats stats = contextData.get(normalizeId(speciesId));
        return stats != null ? stats.encounters.size() : 0;
    }

    public static int getDefeated(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) return 0;
        Map<String, SpeciesStats> contextData = getContextData();
        SpeciesStats stats = contextData.get(normalizeId(speciesId));
        return stats != null ? stats.defeated : 0;
    }

    public static Map<String, SpeciesStats> getAllSpeciesData() {
        // This is a shallow copy. The SpeciesStats objects are shared, so mutating them changes
        // the stored data.
        return new HashMap<>(getContextData());
    }

    /**
     * Nettoie les anciennes rencontres (plus d'un an) et prune les espèces avec trop d'encounters.
     */
    public static void cleanupOldEncounters() {
        long now = System.currentTimeMillis();
        // The cutoff is exactly 365 days of milliseconds before now. Records strictly older are
        // removed.
        long cutoff = now - RETENTION_PERIOD_MS;
        int totalRemoved = 0;
        
        Map<String, SpeciesStats> contextData = getContextData();
        
        for (Map.Entry<String, SpeciesStats> entry : contextData.entrySet()) {
            SpeciesStats stats = entry.getValue();
            int beforeSize = stats.encounters.size();
            
            // Supprimer les rencontres de plus d'un an
            stats.encounters.removeIf(record -> record.timestamp < cutoff);
            
            // Pruner l'espèce si elle a trop d'encounters (cap)
            if (stats.encounters.size() > MAX_ENCOUNTERS_PER_SPECIES) {
                // Sort newest first so that truncation keeps the most recent. For example, 5200
                // records become 5000 and the oldest 200 are dropped.
                stats.encounters.sort(Comparator.comparingLong(r -> -r.timestamp)); // Plus récents en premier
                // Copying detaches the list from the subList view of the sorted list.
                stats.encounters = new ArrayList<>(stats.encounters.subList(0, MAX_ENCOUNTERS_PER_SPECIES));
            }
            
            // Counts removals from both the age filter and the cap.
            totalRemoved += (beforeSize - stats.encounters.size());
        }

        // Retirer les espèces sans rencontre ni défaite
        contextData.entrySet().removeIf(entry -> entry.getValue().encounters.isEmpty() &&
                        entry.getValue().defeated == 0);

        // Retirer les entités persistées expirées
        RECENT_ENTITIES_PERSIST.entrySet().removeIf(e -> now - e.getValue() >= ENTITY_PERSIST_TTL_MS);

        // A save happens only when encounter records were removed. Dropping empty species or
        // expired UUID entries alone is written only at the next save.
        if (totalRemoved > 0) {
            save();
        }
    }

    /**
     * Efface TOUTES les données du contexte actuel (solo/serveur).
     */
    public static void clearAllData() {
        // Clears only the current context. RECENT_ENTITIES_PERSIST is global, so every context
        // loses its duplicate guard.
        Map<String, SpeciesStats> contextData = getContextData();
        contextData.clear();
        RECENT_ENTITIES_PERSIST.clear();
        save();
    }

    /**
     * Null becomes "". Trim and lowercase with the ROOT locale, then spaces and hyphens become
     * underscores.
     */
    private static String normalizeId(String id) {
        if (id == null) return "";
        String s = id.trim().toLowerCase(Locale.ROOT);
        s = s.replace(' ', '_').replace('-', '_');
        return s;
    }

    /**
     * Calcule un hash SHA-256 pour les données.
     */
    private static String computeChecksum(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is appended after the data. Changing the salt makes every existing file
            // fail verification and reset on load.
            byte[] hash = digest.digest((data + SecureConfig.getSalt()).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // On any failure the checksum is "". That value is both written by save and compared
            // by load.
            return "";
        }
    }

    /**
     * Encode les données en Base64.
     */
    private static String encodeData(JsonObject data) {
        // The output is Base64 of UTF-8 JSON. Load checksums this exact string, not the decoded
        // JSON.
        String json = GSON.toJson(data);
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Décode les données depuis Base64.
     */
    private static JsonObject decodeData(String encoded) {
        try {
            byte[] decoded = Base64.getDecoder().decode(encoded);
            String json = new String(decoded, StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            // Null signals invalid Base64 or non-object JSON. The caller treats it as a reset.
            return null;
        }
    }

    /**
     * Every failure path leaves CONTEXTS empty. The persisted UUID map is replaced before the
     * contexts section is validated.
     */
    public static void load() {
        try {
            Path file = getStorageFile();
            // With no file, the current in-memory state is left untouched.
            if (!Files.exists(file)) return;
            
            String json = Files.readString(file, StandardCharsets.UTF_8);
            JsonObject wrapper = JsonParser.parseString(json).getAsJsonObject();

            // Vérifier la structure
            if (!wrapper.has("data") || !wrapper.has("checksum")) {
                CONTEXTS.clear();
                return;
            }

            String encodedData = wrapper.get("data").getAsString();
            String storedChecksum = wrapper.get("checksum").getAsString();

            // Vérifier le checksum
            String computedChecksum = computeChecksum(encodedData);
            // Any mismatch, including a "" checksum on either side, discards all stored contexts.
            if (!computedChecksum.equals(storedChecksum)) {
                System.err.println("[TelvaZa] Fichier encounters corrompu ou modifié ! Réinitialisation...");
                CONTEXTS.clear();
                return;
            }

            // Décoder
            JsonObject root = decodeData(encodedData);
            if (root == null) {
                CONTEXTS.clear();
                return;
            }
            // Charger la persistance: entries de _meta.recent_seen
            RECENT_ENTITIES_PERSIST.clear();
            // A missing or malformed _meta leaves the persisted UUID map empty after the clear.
            if (root.has("_meta") && root.get("_meta").isJsonObject()) {
                JsonObject meta = root.getAsJsonObject("_meta");
                if (meta.has("recent_seen") && meta.get("recent_seen").isJsonObject()) {
                    JsonObject recent = meta.getAsJsonObject("recent_seen");
                    for (Map.Entry<String, JsonElement> e : recent.entrySet()) {
                        try {
                            // Non-numeric entries are skipped one by one without aborting the
                            // load.
                            RECENT_ENTITIES_PERSIST.put(e.getKey(), e.getValue().getAsLong());
                        } catch (Exception ignored) {}
                    }
                }
            }

            // Parser les données
            CONTEXTS.clear();
            
            if (!root.has("contexts") || !root.get("contexts").isJsonObject()) {
                System.err.println("[TelvaZa] Format de fichier encounters invalide ! Réinitialisation...");
                CONTEXTS.clear();
                return;
            }
            
            JsonObject contextsJson = root.getAsJsonObject("contexts");
            for (Map.Entry<String, JsonElement> contextEntry : contextsJson.entrySet()) {
                String contextId = contextEntry.getKey();
                if (!contextEntry.getValue().isJsonObject()) continue;
                
                JsonObject contextData = contextEntry.getValue().getAsJsonObject();
                Map<String, SpeciesStats> speciesMap = new ConcurrentHashMap<>();
                
                for (Map.Entry<String, JsonElement> speciesEntry : contextData.entrySet()) {
                    String speciesId = speciesEntry.getKey();
                    // Keys starting with "_" are reserved and never loaded as species.
                    if (speciesId.startsWith("_")) continue; // Skip métadonnées
                    if (!speciesEntry.getValue().isJsonObject()) continue;
                    
                    JsonObject obj = speciesEntry.getValue().getAsJsonObject();
                    SpeciesStats stats = new SpeciesStats();
                    
                    // Charger les encounters
                    if (obj.has("encounters") && obj.get("encounters").isJsonArray()) {
                        JsonArray encArray = obj.getAsJsonArray("encounters");
                        for (JsonElement encEl : encArray) {
                            if (encEl.isJsonObject()) {
                                JsonObject encObj = encEl.getAsJsonObject();
                                // A missing timestamp becomes the load time. The record then
                                // counts as fresh for retention and stays hidden for the reveal
                                // delay.
                                long timestamp = encObj.has("timestamp") ? encObj.get("timestamp").getAsLong() : System.currentTimeMillis();
                                boolean wasShiny = encObj.has("wasShiny") ? encObj.get("wasShiny").getAsBoolean() : false;
                                boolean wasLegendary = encObj.has("wasLegendary") ? encObj.get("wasLegendary").getAsBoolean() : false;
                                stats.encounters.add(new EncounterRecord(timestamp, wasShiny, wasLegendary));
                            }
                        }
                    }
                    
                    // Charger defeated
                    stats.defeated = obj.has("defeated") ? obj.get("defeated").getAsInt() : 0;
                    
                    // Species keys are kept exactly as stored, with no renormalization.
                    speciesMap.put(speciesId, stats);
                }
                
                CONTEXTS.put(contextId, speciesMap);
            }
            
        } catch (Exception e) {
            System.err.println("[TelvaZa] Erreur lors du chargement des encounters : " + e.getMessage());
            CONTEXTS.clear();
        }
    }

    /**
     * Serializes every context, not just the current one. Only IOException is caught; other
     * exceptions reach the caller.
     */
    public static void save() {
        try {
            Path file = getStorageFile();
            Files.createDirectories(file.getParent());
            
            // Sauvegarder les encounters par contexte, pas les entités temporaires
            JsonObject contextsJson = new JsonObject();
            for (Map.Entry<String, Map<String, SpeciesStats>> contextEntry : CONTEXTS.entrySet()) {
                String contextId = contextEntry.getKey();
                Map<String, SpeciesStats> speciesMap = contextEntry.getValue();
                JsonObject contextData = new JsonObject();
                
                for (Map.Entry<String, SpeciesStats> speciesEntry : speciesMap.entrySet()) {
                    JsonObject obj = new JsonObject();
                    JsonArray encArray = new JsonArray();
                    
                    for (EncounterRecord record : speciesEntry.getValue().encounters) {
                        JsonObject encObj = new JsonObject();
                        encObj.addProperty("timestamp", record.timestamp);
                        encObj.addProperty("wasShiny", record.wasShiny);
                        encObj.addProperty("wasLegendary", record.wasLegendary);
                        encArray.add(encObj);
                    }
                    
                    obj.add("encounters", encArray);
                    obj.addProperty("defeated", speciesEntry.getValue().defeated);
                    contextData.add(speciesEntry.getKey(), obj);
                }
                
                contextsJson.add(contextId, contextData);
            }
            
            JsonObject root = new JsonObject();
            root.add("contexts", contextsJson);
            long now = System.currentTimeMillis();
            // Remove expired persisted entries
            RECENT_ENTITIES_PERSIST.entrySet().removeIf(e -> now - e.getValue() >= ENTITY_PERSIST_TTL_MS);
            // Add metadata (persisted UUID timestamps)
            JsonObject meta = new JsonObject();
            JsonObject recent = new JsonObject();
            for (Map.Entry<String, Long> e : RECENT_ENTITIES_PERSIST.entrySet()) {
                recent.addProperty(e.getKey(), e.getValue());
            }
            meta.add("recent_seen", recent);
            root.add("_meta", meta);

            // Encoder les données
            String encodedData = encodeData(root);
            // Checksummed over the Base64 string, matching what load verifies.
            String checksum = computeChecksum(encodedData);
            
            // Créer le wrapper
            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("data", encodedData);
            wrapper.addProperty("checksum", checksum);
            wrapper.addProperty("version", "3.0");
            
            // Écrire
            Files.writeString(file, GSON.toJson(wrapper), StandardCharsets.UTF_8);
            
        } catch (IOException e) {
            System.err.println("[TelvaZa] Erreur lors de la sauvegarde des encounters : " + e.getMessage());
        }
    }

    /**
     * Vérifie si les données d'un encounter doivent être révélées.
     * Les données sont masquées pendant SHINY_LEGENDARY_REVEAL_DELAY_MS après l'apparition.
     * 
     * @param record L'enregistrement d'encounter à vérifier
     * @param nowMs Le timestamp actuel
     * @return true si les données shiny/legendary peuvent être affichées
     */
    public static boolean isEncounterRevealed(EncounterRecord record, long nowMs) {
        // A null record is never revealed.
        if (record == null) return false;
        
        // Si ce n'est pas shiny ni legendary, afficher normalement
        if (!record.wasShiny && !record.wasLegendary) return true;
        
        // Pour shiny/legendary, vérifier si le délai est passé
        long elapsed = nowMs - record.timestamp;
        // Example: timestamp 1000 and now 301000 give an elapsed time of 300000, which is
        // revealed. A timestamp in the future stays hidden.
        return elapsed >= SHINY_LEGENDARY_REVEAL_DELAY_MS;
    }

    private static Path getStorageFile() {
        return class_310.method_1551().field_1697.toPath().resolve("config/TelvaZa/pokemon_encounters.json");
    }

}
