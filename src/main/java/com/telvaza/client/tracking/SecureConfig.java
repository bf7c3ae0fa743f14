package com.telvaza.client.tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import net.minecraft.class_310;

/**
 * Gestion sécurisée de la configuration avec salt dynamique unique.
 * Le salt est généré aléatoirement lors de la première initialisation.
 */
public class SecureConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    // Clé XOR pour obfusquer la configuration
    private static final byte[] XOR_KEY = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
    
    // Cache du salt pour éviter de le régénérer
    private static String cachedSalt = null;
    
    /**
     * Obtient le salt.
     * Si aucun salt n'existe, en génère un nouveau et l'enregistre.
     */
    public static String getSalt() {
        // The salt is loaded once per process. Later calls return the cached value without reading
        // the file, so disk changes are not seen until resetConfig clears it.
        if (cachedSalt != null) {
            return cachedSalt;
        }
        
        try {
            Path configFile = getConfigPath();
            
            // Si le fichier n'existe pas, générer un nouveau salt
            if (!Files.exists(configFile)) {
                // With no file yet, a new salt is written together with the other fields at fixed
                // default values.
                cachedSalt = generateAndSaveNewSalt();
                return cachedSalt;
            }
            
            // Lire le fichier existant
            String encoded = Files.readString(configFile, StandardCharsets.UTF_8);
            // The file holds Base64 of UTF-8 JSON XORed with XOR_KEY. A bad Base64 string, bad
            // JSON or a non-object root throws into the catch, which rewrites the whole file.
            String decoded = decode(encoded);
            JsonObject config = JsonParser.parseString(decoded).getAsJsonObject();
            
            // Vérifier si le salt existe
            if (!config.has("cache_duration") || !config.get("cache_duration").isJsonPrimitive()) {
                // Salt manquant, en générer un nouveau
                cachedSalt = generateAndSaveNewSalt();
                // The salt is stored under "cache_duration". If that value is missing or not a
                // primitive, a new salt is made and the file is overwritten, dropping any other
                // edited fields.
                return cachedSalt;
            }
            
            // Salt trouvé dans le fichier
            cachedSalt = config.get("cache_duration").getAsString();
            
            // Vérifier que le salt est valide (au moins 32 caractères)
            if (cachedSalt == null || cachedSalt.length() < 32) {
                // A value shorter than 32 characters is replaced. Generated salts are always 96
                // characters, so they always pass this check.
                cachedSalt = generateAndSaveNewSalt();
            }
            
            return cachedSalt;
            
        } catch (Exception e) {
            // En cas d'erreur, générer un nouveau salt
            cachedSalt = generateAndSaveNewSalt();
            // Any error gives a new salt. If saving also fails, that salt exists only in memory
            // and a different one is made on the next run.
            return cachedSalt;
        }
    }
    
    /**
     * Génère un nouveau salt aléatoire et le sauvegarde.
     */
    private static String generateAndSaveNewSalt() {
        String salt = generateRandomSalt();
        saveSalt(salt);
        return salt;
    }
    
    /**
     * Génère un salt aléatoire sécurisé.
     */
    private static String generateRandomSalt() {
        SecureRandom random = new SecureRandom();
        // The 48 random bytes become 96 lowercase hex characters. The & 0xFF mask turns byte -1
        // into "ff" instead of a negative number.
        byte[] saltBytes = new byte[48]; // 48 bytes = 384 bits
        random.nextBytes(saltBytes);
        
        // Convertir en hexadécimal pour la lisibilité
        StringBuilder salt = new StringBuilder();
        for (byte b : saltBytes) {
            salt.append(String.format("%02x", b & 0xFF));
        }
        
        return salt.toString();
    }
    
    /**
     * Sauvegarde le salt dans le fichier de configuration.
     */
    private static void saveSalt(String salt) {
        try {
            Path configFile = getConfigPath();
            // Creates config/TelvaZa under the game directory on the first save.
            Files.createDirectories(configFile.getParent());
            
            // Créer la configuration avec des valeurs neutres
            JsonObject config = new JsonObject();
            config.addProperty("render_distance", 12);
            config.addProperty("cache_duration", salt);             // Salt dynamique unique
            config.addProperty("auto_save_interval", 300);
            config.addProperty("network_timeout", 5000);
            config.addProperty("chunk_load_threads", 4);
            
            // Encoder et sauvegarder
            String json = GSON.toJson(config);
            String encoded = encode(json);
            // writeString replaces the existing content, so the file always holds exactly one
            // encoded document.
            Files.writeString(configFile, encoded, StandardCharsets.UTF_8);
            
        } catch (Exception e) {
            // A failed save is only logged. The caller still returns and caches the salt.
            System.err.println("[TelvaZa] Erreur lors de la sauvegarde de la configuration : " + e.getMessage());
        }
    }
    
    /**
     * Encode une chaîne en Base64 avec XOR.
     */
    private static String encode(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] xored = new byte[bytes.length];
        
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats every 8 bytes, so byte i uses XOR_KEY[i % 8]. XOR undoes itself, so
            // decode runs the same loop.
            xored[i] = (byte)(bytes[i] ^ XOR_KEY[i % XOR_KEY.length]);
        }
        
        return Base64.getEncoder().encodeToString(xored);
    }
    
    /**
     * Décode une chaîne Base64 avec XOR.
     */
    private static String decode(String encoded) {
        // Throws IllegalArgumentException on input that is not Base64. getSalt catches it and
        // regenerates.
        byte[] xored = Base64.getDecoder().decode(encoded);
        byte[] bytes = new byte[xored.length];
        
        for (int i = 0; i < xored.length; i++) {
            bytes[i] = (byte)(xored[i] ^ XOR_KEY[i % XOR_KEY.length]);
        }
        
        return new String(bytes, StandardCharsets.UTF_8);
    }
    
    /**
     * Obtient le chemin du fichier de configuration.
     */
    private static Path getConfigPath() {
        return class_310.method_1551()
            .field_1697.toPath()
            .resolve("config/TelvaZa/settings.json");
    }
    
    /**
     * Réinitialise la configuration.
     */
    public static void resetConfig() {
        try {
            Path configFile = getConfigPath();
            if (Files.exists(configFile)) {
                Files.delete(configFile);
            }
            // The cache is cleared even when no file existed, so the next getSalt makes a new
            // salt. If delete throws, the old cached salt stays in use.
            cachedSalt = null;
        } catch (Exception e) {
            System.err.println("[TelvaZa] Erreur lors de la réinitialisation de la configuration : " + e.getMessage());
        }
    }
}
