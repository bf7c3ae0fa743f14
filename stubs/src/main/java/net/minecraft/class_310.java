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
}
