package com.telvaza.client.tracking;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Handler d'événements CLIENT-SIDE pour tracker les Pokémon rencontrés et vaincus.
 * 
 * Chaque entité n'est comptée qu'UNE FOIS pour la défaite.
 */
public class PokemonEventHandler {

    // Cache des entités déjà traitées récemment
    private static final Map<UUID, Long> RECENTLY_PROCESSED = new HashMap<>();

    // Tracker les entités sur lesquelles le joueur a attaqué
    private static final Map<UUID, AttackInfo> ATTACKED_BY_PLAYER = new HashMap<>();

    // Tracker la santé précédente de chaque entité pour détecter quand elle tombe à 0
    private static final Map<UUID, HealthTracker> HEALTH_TRACKERS = new HashMap<>();

    // Cache des défaites déjà comptées (dans la session actuelle) :
    // une entité ne doit être comptée QU'UNE SEULE FOIS dans le compteur des vaincus.
    private static final Set<UUID> ALREADY_COUNTED_DEFEATS = new HashSet<>();

    /**
     * Per-entity rescan cooldown. Entries are purged after a hard-coded 3000 ms in the tick
     * handler.
     */
    private static final long PROCESS_COOLDOWN_MS = 1000;
    private static final long ATTACK_MEMORY_MS = 10000;
    /**
     * Half-size of an axis-aligned box, so the search covers a 64-block cube rather than a sphere.
     */
    private static final double ENCOUNTER_DISTANCE = 32.0;
    
    // Tracking pour éviter les doubles comptages des Raids
    private static final Map<String, List<PositionRecord>> RECENT_POSITIONS = new HashMap<>();
    private static final long RAID_DETECTION_WINDOW_MS = 600_000; // 10 minutes pour regrouper les apparitions
    private static final double RAID_POSITION_THRESHOLD = 3.0; // 3 blocs = même zone
    /**
     * With a value of 2, a single other recent record of the same species within range is enough
     * (isRaidInstance checks nearbyCount >= 2 - 1 = 1).
     */
    private static final int MIN_INSTANCES_FOR_RAID = 2; // Nombre d'instances proches de même espèce pour un raid

    /** Infos d'attaque d'un joueur sur une entité */
    private static class AttackInfo {
        long lastAttackTime;
        float damageDealt;

        AttackInfo() {
            this.lastAttackTime = System.currentTimeMillis();
            this.damageDealt = 0;
        }
    }

    /** Tracker de santé pour détecter la fin d'un combat */
    private static class HealthTracker {
        float lastHealth;
        boolean wasAlive;
        boolean isWild;

        HealthTracker(float health, boolean isWild) {
            this.lastHealth = health;
            this.wasAlive = health > 0;
            this.isWild = isWild;
        }
    }

    /** Enregistrement de position pour détecter les Raids */
    private static class PositionRecord {
        class_243 position;
        long timestamp;
        UUID entityId;

        PositionRecord(class_243 pos, long time, UUID id) {
            this.position = pos;
            this.timestamp = time;
            this.entityId = id;
        }
    }

    // ==================== HELPERS ====================

    private static boolean isOwned(PokemonEntity e) {
        if (e == null) return false;
        // A non-null result from either check marks the entity as owned. Everything else is
        // treated as wild.
        if (e.method_35057() != null) return true;
        if (e.method_6139() != null) return true;
        return false;
    }

    private static boolean isWildEntity(PokemonEntity e) {
        if (e == null) return false;
        if (isOwned(e)) return false;
        return true;
    }

    /**
     * Exact match on the label "legendary". Any exception counts as not legendary.
     */
    private static boolean isLegendary(PokemonEntity pokemonEntity) {
        if (pokemonEntity == null || pokemonEntity.getPokemon() == null) return false;
        try {
            var species = pokemonEntity.getPokemon().getSpecies();
            if (species == null) return false;
            
            var labels = species.getLabels();
            if (labels == null) return false;
            
            return labels.contains("legendary");
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== GESTION DES RAIDS ====================

    /** Nettoie les positions anciennes */
    private static void cleanupOldPositions(long now) {
        // Trims each species list in place, then drops species whose list became empty.
        RECENT_POSITIONS.entrySet().removeIf(entry -> {
            entry.getValue().removeIf(record -> now - record.timestamp > RAID_DETECTION_WINDOW_MS);
            return entry.getValue().isEmpty();
        });
    }

    /** Détecte si c'est une instance de Raid (plusieurs Pokémon de même espèce proches) */
    private static boolean isRaidInstance(String speciesId, class_243 position, UUID entityId, long now) {
        List<PositionRecord> records = RECENT_POSITIONS.get(speciesId);
        if (records == null || records.isEmpty()) return false;

        int nearbyCount = 0;
        for (PositionRecord record : records) {
            // Ignorer la même entité
            if (record.entityId.equals(entityId)) continue;
            // Ignorer les entrées trop anciennes
            if (now - record.timestamp > RAID_DETECTION_WINDOW_MS) continue;
            
            // Distance compared against 3.0 blocks, inclusive.
            double distance = record.position.method_1022(position);
            if (distance <= RAID_POSITION_THRESHOLD) {
                nearbyCount++;
            }
        }
        // The entity's own earlier records are skipped above, so a lingering entity never flags
        // itself as a raid.
        return nearbyCount >= (MIN_INSTANCES_FOR_RAID - 1);
    }

    /** Enregistre une position pour ce Pokémon */
    private static void recordPosition(String speciesId, class_243 position, UUID entityId, long now) {
        List<PositionRecord> records = RECENT_POSITIONS.computeIfAbsent(speciesId, k -> new ArrayList<>());
        records.add(new PositionRecord(position, now, entityId));
    }

    public static void register() {
        // ==================== ENREGISTREMENT DES RENCONTRES ====================
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null) return;

            long now = System.currentTimeMillis();
            // This 3000 ms purge must stay above PROCESS_COOLDOWN_MS, or the cooldown check would
            // never see an entry.
            RECENTLY_PROCESSED.entrySet().removeIf(e -> now - e.getValue() > 3000);
            ATTACKED_BY_PLAYER.entrySet().removeIf(e -> now - e.getValue().lastAttackTime > ATTACK_MEMORY_MS);
            cleanupOldPositions(now);

            class_243 playerPos = client.field_1724.method_19538();
            class_238 searchBox = new class_238(
                playerPos.method_1023(ENCOUNTER_DISTANCE, ENCOUNTER_DISTANCE, ENCOUNTER_DISTANCE),
                playerPos.method_1031(ENCOUNTER_DISTANCE, ENCOUNTER_DISTANCE, ENCOUNTER_DISTANCE)
            );

            // Only living, wild entities with a Pokemon object are considered.
            List<PokemonEntity> nearbyPokemon = client.field_1687.method_8390(
                PokemonEntity.class,
                searchBox,
                e -> e != null && e.method_5805() && e.getPokemon() != null && isWildEntity(e)
            );

            for (PokemonEntity pokemonEntity : nearbyPokemon) {
                UUID uuid = pokemonEntity.method_5667();
                
                Long lastProcessed = RECENTLY_PROCESSED.get(uuid);
                if (lastProcessed != null && now - lastProcessed < PROCESS_COOLDOWN_MS) {
                    continue;
                }

                var species = pokemonEntity.getPokemon().getSpecies();
                if (species == null) continue;

                // The raw identifier groups raid positions. The tracker normalizes it separately
                // for storage.
                String speciesId = species.getResourceIdentifier().toString();
                class_243 position = pokemonEntity.method_19538();
                
                // Détecter si c'est un raid et éviter le double comptage
                boolean isRaid = isRaidInstance(speciesId, position, uuid, now);
                
                // Raid instances are never counted. The first entity of a group is counted, and
                // same-species entities within 3 blocks over the next 10 minutes are not.
                if (!isRaid) {
                    // Enregistrer la rencontre initiale
                    boolean isShiny = pokemonEntity.getPokemon().getShiny();
                    boolean legendary = isLegendary(pokemonEntity);
                    // The tracker de-duplicates again by UUID over 5 minutes and 12 hours.
                    PokemonEncounterTracker.markEncountered(uuid, speciesId, isShiny, legendary);
                }

                // Enregistrer la position pour la détection de raid future
                recordPosition(speciesId, position, uuid, now);
                // Positions are recorded even for raid instances, which extends the grouping
                // window.
                RECENTLY_PROCESSED.put(uuid, now);
            }
        });

        // ==================== DÉTECTION DES DÉFAITES ====================
        // On compte ici SEULEMENT si l'entité vient de passer à 0 HP
        // et n'a JAMAIS été comptée pour la défaite
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null) return;

            // The player's box is expanded by 100 and includes owned entities. Wildness is decided
            // once, at first sighting.
            List<PokemonEntity> allPokemon = client.field_1687.method_18467(
                PokemonEntity.class,
                client.field_1724.method_5829().method_1014(100)
            );

            for (PokemonEntity pokemon : allPokemon) {
                UUID uuid = pokemon.method_5667();
                float currentHealth = pokemon.method_6032();
                boolean isAlive = pokemon.method_5805();

                HealthTracker tracker = HEALTH_TRACKERS.get(uuid);
                
                // A first sighting only initializes the tracker. An entity first seen already dead
                // is never counted.
                if (tracker == null) {
                    // Nouvelle entité, créer le tracker
                    boolean wildFlag = isWildEntity(pokemon);
                    HEALTH_TRACKERS.put(uuid, new HealthTracker(currentHealth, wildFlag));
                    continue;
                }

                // Conditions pour compter la défaite :
                // 1. Doit être wild (pas possédé)
                // 2. Doit venir de passer à 0 HP/mort
                // 3. PAS encore compté comme défaite dans la session
                if (tracker.wasAlive && !isAlive && currentHealth <= 0 && tracker.isWild && !ALREADY_COUNTED_DEFEATS.contains(uuid)) {
                    // Ce Pokémon wild vient de mourir
                    var species = pokemon.getPokemon().getSpecies();
                    // A null species means no defeat is recorded and the UUID is not marked, so a
                    // later tick may retry.
                    if (species != null) {
                        String speciesId = species.getResourceIdentifier().toString();
                        
                        // Enregistrer la défaite
                        PokemonEncounterTracker.markDefeated(uuid, speciesId);
                        
                        // Marquer que cette entité a été comptée pour éviter les doubles comptages
                        ALREADY_COUNTED_DEFEATS.add(uuid);
                    }
                }

                // Mettre à jour le tracker
                tracker.lastHealth = currentHealth;
                // wasAlive must follow the current state so that the alive-to-dead transition
                // fires only once.
                tracker.wasAlive = isAlive;
            }

            // Nettoyer les trackers d'entités disparues ET leurs marqueurs de défaite
            HEALTH_TRACKERS.entrySet().removeIf(entry -> {
                UUID uuid = entry.getKey();
                // Linear scan per tracker, so the cost grows with the tracked count times the
                // entities in range.
                boolean stillExists = allPokemon.stream().anyMatch(p -> p.method_5667().equals(uuid));
                if (!stillExists) {
                    // L'entité n'existe plus, on peut la retirer du cache de défaites aussi
                    ALREADY_COUNTED_DEFEATS.remove(uuid);
                }
                // Dropping the defeat marker lets the same UUID be counted again if it reappears
                // alive and is then defeated.
                return !stillExists;
            });
        });

        // ==================== DÉTECTION DES ATTAQUES ====================
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Attacks are recorded only when field_9236 is true on the world.
            if (world.field_9236) {
                if (entity instanceof PokemonEntity pokemonEntity) {
                    if (isWildEntity(pokemonEntity)) {
                        UUID uuid = pokemonEntity.method_5667();
                        
                        AttackInfo attackInfo = ATTACKED_BY_PLAYER.get(uuid);
                        if (attackInfo == null) {
                            attackInfo = new AttackInfo();
                            ATTACKED_BY_PLAYER.put(uuid, attackInfo);
                        } else {
                            attackInfo.lastAttackTime = System.currentTimeMillis();
                        }
                    }
                }
            }
            return class_1269.field_5811;
        });
    }
}
