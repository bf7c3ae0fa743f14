// Stand-in for Fabric Loader's FabricLoader: not the real library. The stand-in client
// (class_310) points it at a game directory: config/ is the config dir and each folder
// mods/MODID/ is the container of mod MODID; "telvaza" is the mod's own resources.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of(".");

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Stand-in only: the game directory the stand-in client runs in. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    public Optional<ModContainer> getModContainer(String id) {
        if ("telvaza".equals(id)) return Optional.of(ModContainer.ofResources(id));
        Path dir = gameDir.resolve("mods").resolve(id);
        return Files.isDirectory(dir) ? Optional.of(ModContainer.ofFolder(id, dir)) : Optional.empty();
    }
}
