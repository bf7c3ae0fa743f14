/*
 * Wires up the client side of the mod at startup. It loads species data, encounter history and the
 * cached client store, registers three key bindings, and hooks HUD, tick, command, screen,
 * world-render and shutdown events. The tick handler and renderHoldBar share holdTicks and
 * holdTargetId: the tick counts how long holdLookKey stays down on one species and opens a
 * TelvaZaDetailScreen at 25 ticks, while the renderer draws that progress as a vertical bar beside
 * the entity. The HUD callback draws counters from cachedStore, which flushList rewrites on disk
 * and then reloads through reloadClientStore.
 */
package com.telvaza.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvaza.client.tracking.PokemonEncounterTracker;
import com.telvaza.client.tracking.PokemonEventHandler;
import com.telvaza.client.ui.InventoryButtonsManager;
import com.telvaza.client.ui.TeamBuilderScreen;
import com.telvaza.client.ui.TelvaZaCommons;
import com.telvaza.client.ui.TelvaZaDetailScreen;
import com.telvaza.client.ui.TelvaZaHomeScreen;
import com.telvaza.client.ui.TelvaZaSettingsScreen;
import com.telvaza.data.TropiDefaultsLoader;
import com.telvaza.search.FuzzySpeciesResolver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_490;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class TelvaZaClient implements ClientModInitializer {

    /**
     * Pretty printing keeps telvaza_client.json readable after flushList rewrites it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private class_304 openKey;
    /**
     * Assigned near the end of onInitializeClient, after the tick handler that reads it is
     * registered; that handler only reads it inside its lambda when a tick runs.
     */
    private class_304 holdLookKey;
    public static class_304 openTeamKey;

    // Hold-to-open
    private int holdTicks = 0;
    /**
     * Number of consecutive ticks the hold key must stay down on one species before the detail
     * screen opens; renderHoldBar divides by it, so 10 ticks fill 40% of the bar.
     */
    private static final int HOLD_THRESHOLD_TICKS = 25;
    /**
     * Entity id of the Pokemon currently being held on, or -1 when no hold is running;
     * renderHoldBar looks the entity up by this id every frame.
     */
    private int holdTargetId = -1;
    /**
     * Holds the species identifier the hold counts for, not the entity, so moving the crosshair to
     * another Pokemon of the same species keeps the count going.
     */
    private class_2960 lastTarget = null;
    
    // Cached client store for performance
    private static TelvaZaCommons.ClientStore cachedStore = null;

    @Override
    public void onInitializeClient() {
        // Index Cobblemon's species, spawns and loot tables
        TropiDefaultsLoader.loadCobblemonDefaults();

        // Initialize encounter tracking
        PokemonEncounterTracker.load();
        PokemonEventHandler.register();
        
        // Initialize ClientStore cache
        cachedStore = TelvaZaCommons.ClientStore.load();

        // Default keys are O for the home screen, B for the team builder and H, registered further
        // down, for the hold-to-open lookup.
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.telvaza.open", GLFW.GLFW_KEY_O, "category.telvaza"
        ));
        openTeamKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.telvaza.open_team", GLFW.GLFW_KEY_B, "category.telvaza"
        ));

        // Draw encounter counters
        HudRenderCallback.EVENT.register((guiGraphics, deltaTracker) -> {
            class_310 mc = class_310.method_1551();
            // Don't render during F1 mode
            if (mc.field_1690.field_1842 || mc.field_1724 == null) {
                return;
            }
            
            // Special case: hide while the settings screen is in position editing mode
            class_437 currentScreen = mc.field_1755;
            // Drawing is skipped while the settings screen edits the counter position, so the
            // counters are not also drawn at their saved position during the edit.
            if (currentScreen instanceof TelvaZaSettingsScreen settingsScreen) {
                if (settingsScreen.isPositionEditMode()) {
                    return;
                }
            }
            
            // Use singleton instance to avoid disk I/O every frame
            if (cachedStore == null) {
                // Normally set in onInitializeClient; this reload only runs if it was left null,
                // keeping file reads out of the per-frame path.
                cachedStore = TelvaZaCommons.ClientStore.load();
            }
            if (!cachedStore.getShowCounters()) {
                return;
            }

            class_327 font = mc.field_1772;
            int x = cachedStore.getCounterX();
            int y = cachedStore.getCounterY();
            float opacity = cachedStore.getCounterOpacity();
            // Each counter is a 20-pixel-tall box, 4 pixels apart, with 8 pixels of padding on
            // both sides of the text; a 60-pixel label gives a 76-pixel-wide box.
            int counterHeight = 20;
            int counterGap = 4;
            int textPadding = 8;
            // One timestamp per frame, so every isEncounterRevealed check in this frame compares
            // against the same time.
            long nowMs = System.currentTimeMillis();

            // Total encounters counter
            if (cachedStore.getShowTotalEncounters()) {
                // Sums only revealed encounters over every species, so hidden ones count toward
                // neither the total nor the favorite counters below.
                int totalEncounters = 0;
                var allData = PokemonEncounterTracker.getAllSpeciesData();
                for (var stats : allData.values()) {
                    for (var record : stats.encounters) {
                        if (PokemonEncounterTracker.isEncounterRevealed(record, nowMs)) {
                            totalEncounters++;
                        }
                    }
                }

                String totalText = "Total : " + totalEncounters;
                int textWidth = font.method_1727(totalText);
                int counterWidth = textWidth + (textPadding * 2);

                // The push and the 200 Z translation lift the counter above HUD content drawn at
                // lower Z; the matching pop restores the matrix before the next counter.
                guiGraphics.method_51448().method_22903();
                guiGraphics.method_51448().method_46416(0.0F, 0.0F, 200.0F);

                // Golden background for total
                int bgColor = ((int)(opacity * 224.0F) << 24) | 0xFFD700;
                guiGraphics.method_25294(x, y, x + counterWidth, y + counterHeight, bgColor);

                int textX = x + textPadding;
                // Centers the text vertically: with field_2000 at 9 the offset is (20 - 9) / 2 =
                // 5.
                int textY = y + (counterHeight - font.field_2000) / 2;
                guiGraphics.method_51439(font, class_2561.method_43470(totalText), textX, textY, 0xFFFFFFFF, false);

                guiGraphics.method_51448().method_22909();
                // Moves down 24 pixels so the favorite counters stack under the total.
                y += counterHeight + counterGap;
            }

            // Individual Pokemon counters (favorites)
            List<String> favorites = cachedStore.favoritesList();
            // With no favorites the callback ends after the total counter.
            if (favorites.isEmpty()) {
                return;
            }

            for (String pokemonId : favorites) {
                String displayName = cachedStore.niceName(pokemonId);
                int encountered = 0;

                var allData = PokemonEncounterTracker.getAllSpeciesData();
                // The favorite id is normalized to the tracker's key form, lowercase with spaces
                // and hyphens turned into underscores, so Ho-Oh looks up ho_oh; a favorite with no
                // tracked data shows 0.
                var stats = allData.get(pokemonId.toLowerCase(java.util.Locale.ROOT).replace(' ', '_').replace('-', '_'));
                if (stats != null) {
                    for (var record : stats.encounters) {
                        if (PokemonEncounterTracker.isEncounterRevealed(record, nowMs)) {
                            encountered++;
                        }
                    }
                }

                String text = displayName + ": " + encountered;
                int textWidth = font.method_1727(text);
                int counterWidth = textWidth + (textPadding * 2);

                guiGraphics.method_51448().method_22903();
                guiGraphics.method_51448().method_46416(0.0F, 0.0F, 200.0F);

                // Background (dynamic opacity)
                int bgColor = (int)(opacity * 224.0F) << 24;
                // bgColor here carries only alpha, so the favorite background is black at the
                // chosen opacity, unlike the gold total.
                guiGraphics.method_25294(x, y, x + counterWidth, y + counterHeight, bgColor);

                int textX = x + textPadding;
                int textY = y + (counterHeight - font.field_2000) / 2;
                guiGraphics.method_51439(font, class_2561.method_43470(text), textX, textY, 0xFFFFFFFF, false);

                guiGraphics.method_51448().method_22909();
                y += counterHeight + counterGap;
            }
        });

        // Hold-to-open logic
        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
            // Single press to open Home screen
            while (openKey.method_1436()) {
                // The loop keeps calling method_1436 until it returns false; a screen opens only
                // when field_1755 is null, so presses made while a screen is open are consumed
                // without effect.
                if (client.field_1755 == null) {
                    client.method_1507(new TelvaZaHomeScreen());
                }
            }
            // Single press to open Team Builder
            while (openTeamKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new TeamBuilderScreen());
                }
            }

            // Only check when in-world, not paused/menu
            if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
                // Leaving the world or opening any screen, including the detail screen this
                // handler opens, cancels a hold in progress.
                holdTicks = 0;
                lastTarget = null;
                return;
            }

            PokemonEntity lookedEnt = getLookedPokemonEntity(client);
            // Null when nothing is looked at or the Pokemon or its species is missing; only the
            // species resource identifier is compared between ticks.
            class_2960 looked = lookedEnt == null ? null :
                (lookedEnt.getPokemon() != null && lookedEnt.getPokemon().getSpecies() != null
                    ? lookedEnt.getPokemon().getSpecies().getResourceIdentifier() 
                    : null);

            if (holdLookKey.method_1434() && looked != null) {
                // The same species as last tick extends the count; a new species restarts it at 1
                // rather than 0 because this tick already counts as held.
                if (looked.equals(lastTarget)) {
                    holdTicks++;
                } else {
                    lastTarget = looked;
                    holdTicks = 1;
                }
                // Updated every tick so the bar follows whichever entity is under the crosshair,
                // even when the species stays the same.
                holdTargetId = lookedEnt.method_5628();

                if (holdTicks >= HOLD_THRESHOLD_TICKS) {
                    client.method_1507(new TelvaZaDetailScreen(looked.toString(), null));
                    // Reset to avoid re-opening repeatedly
                    holdTicks = 0;
                    lastTarget = null;
                    holdTargetId = -1;
                }
            } else {
                holdTicks = 0;
                // Releasing the key while still looking at a Pokemon keeps lastTarget, so pressing
                // again on that species counts from 1 without a species switch.
                if (looked == null) lastTarget = null;
                holdTargetId = -1;
            }
        });

        // The hold key is registered after the tick handler, which only reads holdLookKey inside
        // its lambda when ticks run.
        holdLookKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.telvaza.open_looked_hold", GLFW.GLFW_KEY_H, "category.telvaza"
        ));

        // Commands (client-side)
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Command tree: /telvaza opens the home screen, /telvaza flush history and /telvaza
            // flush favorites empty one list in the config file, and /telvaza encounters clear
            // wipes tracked encounters; each branch returns 1.
            dispatcher.register(ClientCommandManager.literal("telvaza")
                    .executes(ctx -> { openWiki(null); return 1; })
                    .then(ClientCommandManager.literal("flush")
                            .then(ClientCommandManager.literal("history")
                                    .executes(ctx -> { flushList(ctx.getSource(), "history"); return 1; })
                            )
                            .then(ClientCommandManager.literal("favorites")
                                    .executes(ctx -> { flushList(ctx.getSource(), "favorites"); return 1; })
                            )
                    )
                    .then(ClientCommandManager.literal("encounters")
                            .then(ClientCommandManager.literal("clear")
                                    .executes(ctx -> {
                                        // Clears the tracker's data and reports it through a
                                        // translation key.
                                        PokemonEncounterTracker.clearAllData();
                                        ctx.getSource().sendFeedback(class_2561.method_43471("telvaza.cmd.encounters_cleared"));
                                        return 1;
                                    })
                            )
                    )
            );
        });

        // Shortcut buttons beside the player's 176x166 inventory panel
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Only class_490 screens get the buttons; other screens pass through untouched.
            if (!(screen instanceof class_490)) return;
            // A fresh manager per screen init, so its layout matches the width and height passed
            // in for that screen.
            InventoryButtonsManager buttons = new InventoryButtonsManager();
            // Centers the 176x166 panel: on an 854x480 screen the left edge is (854 - 176) / 2 =
            // 339 and the top is (480 - 166) / 2 = 157.
            buttons.updateLayout((width - 176) / 2, (height - 166) / 2, 176, 166);
            ScreenEvents.afterRender(screen).register((s, g, mouseX, mouseY, delta) -> {
                // Buttons draw after the screen, then tooltips, so tooltips sit over the buttons.
                buttons.render(g, mouseX, mouseY, delta);
                buttons.renderTooltips(g, mouseX, mouseY);
            });
            // Fabric's allowMouseClick cancels the screen's own click handling when a listener
            // returns false, so a click the buttons handle does not also reach the inventory.
            ScreenMouseEvents.allowMouseClick(screen).register((s, mouseX, mouseY, button) -> !buttons.mouseClicked(mouseX, mouseY, button, s));
        });

        // World-space hold progress bar beside the looked Pokemon
        WorldRenderEvents.AFTER_ENTITIES.register(this::renderHoldBar);

        // Save encounters on game shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(PokemonEncounterTracker::save));
        // Saving is hooked both to the stopping event and to a JVM shutdown hook, so on a normal
        // exit save can run twice.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> PokemonEncounterTracker.save());
    }

    /**
     * Resolves a free-text query to a species id with FuzzySpeciesResolver, falling back to the
     * raw text when nothing matches; a null or blank query leaves id null. The home screen opens
     * in every case.
     */
    private static void openWiki(String rawQuery) {
        String id = null;
        if (rawQuery != null && !rawQuery.isBlank()) {
            id = FuzzySpeciesResolver.resolve(rawQuery);
            if (id == null) {
                id = rawQuery;
            }
        }
        class_2960 initial = id == null ? null : class_2960.method_12829(id);
        class_310.method_1551().method_1507(new TelvaZaHomeScreen());
    }
    
    public static void reloadClientStore() {
        // Replaces the cached store with a fresh load from disk; flushList calls it after
        // rewriting the file so the HUD shows the emptied list on the next frame.
        cachedStore = TelvaZaCommons.ClientStore.load();
    }

    // --- Client store I/O ---

    private static Path configPath() {
        // A failure to create the directory is ignored here; flushList creates it again before
        // writing and reports any IOException there.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("telvaza");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve("telvaza_client.json");
    }

    private static void flushList(FabricClientCommandSource src, String which) {
        // Any value other than history is treated as favorites.
        String key = which.equals("history") ? "history" : "favorites";
        boolean ok;
        try {
            Path path = configPath();
            JsonObject root;
            if (Files.exists(path)) {
                String txt = Files.readString(path, StandardCharsets.UTF_8);
                try {
                    // Unparseable or empty content falls back to an empty object, in which case
                    // the file is rewritten with only the flushed key.
                    root = GSON.fromJson(txt, JsonObject.class);
                    if (root == null) root = new JsonObject();
                } catch (Exception e) {
                    root = new JsonObject();
                }
            } else {
                root = new JsonObject();
            }

            // Replaces only the chosen key with an empty array, keeping every other key of a
            // parsed file.
            root.add(key, new JsonArray());
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
            ok = true;
            // The reload runs only after a successful write, so a failed flush leaves the cache as
            // it was.
            reloadClientStore();
        } catch (IOException e) {
            // IOExceptions from reading, creating the directory or writing all end up here and
            // produce the flush_failed message.
            ok = false;
        }

        if (ok) {
            if (key.equals("history")) {
                src.sendFeedback(class_2561.method_43471("telvaza.cmd.flushed_history"));
            } else {
                src.sendFeedback(class_2561.method_43471("telvaza.cmd.flushed_favorites"));
            }
        } else {
            src.sendFeedback(class_2561.method_43471("telvaza.cmd.flush_failed"));
        }
    }

    // --- Targeting helper ---

    @Nullable
    private static class_2960 getLookedPokemonId(class_310 client) {
        // Returns the species identifier of the entity in field_1765 when it is a PokemonEntity
        // with a species, otherwise null.
        class_239 hitResult = client.field_1765;
        if (hitResult instanceof class_3966 entityHit) {
            if (entityHit.method_17782() instanceof PokemonEntity pokemonEntity) {
                Species species = pokemonEntity.getPokemon().getSpecies();
                if (species != null) {
                    return species.getResourceIdentifier();
                }
            }
        }
        return null;
    }

    /**
     * Same hit-result check as getLookedPokemonId but returns the entity itself, so the tick
     * handler can read both its species and its entity id.
     */
    @Nullable
    private static PokemonEntity getLookedPokemonEntity(class_310 client) {
        class_239 hitResult = client.field_1765;
        if (hitResult instanceof class_3966 entityHit) {
            if (entityHit.method_17782() instanceof PokemonEntity pokemonEntity) {
                return pokemonEntity;
            }
        }
        return null;
    }

    // --- Hold bar rendering ---
    private void renderHoldBar(WorldRenderContext ctx) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Do not render the hold bar if any screen/menu is open
        if (mc.field_1755 != null) return;
        // Only draw while actually holding the key and a target is locked
        if (!holdLookKey.method_1434()) return;
        // holdTicks is 0 or holdTargetId is -1 after any reset in the tick handler, so the bar
        // appears only during an active hold.
        if (holdTicks <= 0 || holdTargetId == -1) return;

        // The entity is looked up again by id every frame; if it is gone or is no longer a
        // PokemonEntity, nothing is drawn.
        class_1297 entity = mc.field_1687.method_8469(holdTargetId);
        if (!(entity instanceof PokemonEntity)) return;

        // Progress is the fraction of the threshold, clamped to 0..1; 10 held ticks give 0.4.
        float progress = class_3532.method_15363(holdTicks / (float) HOLD_THRESHOLD_TICKS, 0f, 1f);

        // Bar height scales with Pokemon size
        float height = entity.method_17682();
        // The bar is as tall as method_17682 returns and 0.06 wide; with a height of 1.5 and
        // progress 0.4 the filled part is 0.6 tall.
        float width = 0.06f;
        // With method_17681 at 0.8 the bar sits 0.4 + 0.12 = 0.52 to the side of the entity's
        // center.
        float pad = (entity.method_17681() / 2f) + 0.12f; // offset on +X beyond hitbox
        float filledH = height * progress;

        class_4587 poses = ctx.matrixStack();
        class_4184 cam = ctx.camera();
        class_243 camPos = cam.method_19326();

        // The pose is moved by the entity position minus the camera position, then rotated, and
        // only then padded, so the pad shifts the bar sideways in the rotated frame. Every return
        // after this push must pop first, as the null-consumers branch does.
        poses.method_22903();

        // Position at the bottom of the entity's bounding box
        poses.method_22904(
            entity.method_23317() - camPos.field_1352,
            entity.method_5829().field_1322 - camPos.field_1351,
            entity.method_23321() - camPos.field_1350
        );

        // Face the camera horizontally: rotate around Y by -yaw
        poses.method_22907(class_7833.field_40716.rotationDegrees(-cam.method_19330()));

        // Apply horizontal pad
        poses.method_46416(pad, 0f, 0f);

        // Retrieve vertex consumer (nullable in event)
        class_4597 consumers = ctx.consumers();
        if (consumers == null) {
            poses.method_22909();
            return;
        }
        // Both quads are written into this one buffer, background first, then the filled part.
        class_4588 vc = consumers.getBuffer(class_1921.method_49047());

        // Background bar (dark)
        class_761.method_49041(poses, vc, -width / 2f, 0f, -0.001f, width / 2f, height, 0.001f, 0f, 0f, 0f, 0.45f);
        // Foreground filled portion (green); slightly thicker Z extent so it sits in front of the background
        class_761.method_49041(poses, vc, -width / 2f, 0f, -0.002f, width / 2f, filledH, 0.002f, 0.33f, 0.86f, 0.33f, 0.95f);

        // Pops the push made before positioning, restoring the matrix stack for the rest of world
        // rendering.
        poses.method_22909();
    }
}
