// Stand-in for Minecraft's MinecraftClient (class_310): not the real game. Created on a game
// directory: its run directory, FabricLoader's config dir (config/) and mod containers (mods/).
package net.minecraft;

import net.fabricmc.loader.api.FabricLoader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.nio.file.Path;

public class class_310 {
    private static class_310 instance;

    /** runDirectory */
    public final File field_1697;
    /** world: null until one is joined */
    public class_1937 field_1687;

    private final class_3300 resourceManager = new class_3300();

    public class_310(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        this.field_1697 = FabricLoader.getInstance().getGameDir().toFile();
        Thread.currentThread().setContextClassLoader(modClassLoader(gameDir.resolve("mods")));
        class_2477.reload();
        class_7923.field_41178.reload();
        com.cobblemon.mod.common.api.pokemon.PokemonSpecies.reload();
        instance = this;
    }

    /** Each folder mods/MODID/ is on the context class loader, as a mod jar would be. */
    private static ClassLoader modClassLoader(Path mods) {
        List<URL> urls = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(mods)) {
            for (Path p : ds) if (Files.isDirectory(p)) urls.add(p.toUri().toURL());
        } catch (IOException ignored) {
        }
        return new URLClassLoader(urls.toArray(new URL[0]), class_310.class.getClassLoader());
    }

    /** getInstance */
    public static class_310 method_1551() { return instance; }

    /** getResourceManager */
    public class_3300 method_1478() { return resourceManager; }

    // ---- Screens and UI: the open screen, window, font, mouse, textures, sounds ----
    /** currentScreen */
    public class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** mouse */
    public final class_312 field_1729 = new class_312();
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();

    /** setScreen: removed() on the old screen, init with the window's scaled size on the new. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        // The field already holds the new screen when removed() runs on the old one. A null screen
        // stays null here, where the game opens the title screen outside a world.
        field_1755 = screen;
        if (old != null) old.method_25432();
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** getWindow */
    public class_1041 method_22683() { return window; }

    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }

    /** getSoundManager */
    public class_1144 method_1483() { return soundManager; }

    // ---- Player, server entry, integrated server ----, server entry, integrated server (issue 3)
    /** player: null until a world is joined */
    public class_746 field_1724;
    private class_642 serverEntry;
    private class_1132 integratedServer;

    /** getCurrentServerEntry: the server the client is on, null in single player */
    public class_642 method_1558() { return serverEntry; }

    /** getServer: the integrated server of the single-player world, null on a server */
    public class_1132 method_1576() { return integratedServer; }

    /** Stand-in only: enters single-player world levelName: a new world, player and integrated server. */
    public void joinWorld(String levelName) { join(new class_1132(levelName), null); }

    /** Stand-in only: joins the server at address: a new world and player. */
    public void joinServer(String address) { join(null, new class_642(address)); }

    private void join(class_1132 server, class_642 entry) {
        integratedServer = server;
        serverEntry = entry;
        field_1687 = new class_1937(class_2960.method_60655("minecraft", "overworld"));
        field_1724 = new class_746(UUID.randomUUID(), new class_243(0, 64, 0));
        field_1687.addEntity(field_1724);
    }

    // ---- Options and the crosshair target ----
    /** options */
    public final class_315 field_1690 = new class_315();
    /** crosshairTarget: null when it points at nothing */
    public class_239 field_1765;
}
