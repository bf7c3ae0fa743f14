// Stand-in for Fabric Loader's ModContainer: not the real library. A container is a folder
// (mods/MODID/ of the game directory) or, for the mod itself, its resources on the class path.
package net.fabricmc.loader.api;

import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public interface ModContainer {
    String getId();

    Optional<Path> findPath(String file);

    static ModContainer ofFolder(String id, Path root) {
        return new ModContainer() {
            public String getId() { return id; }
            public Optional<Path> findPath(String file) {
                Path p = root.resolve(file);
                return Files.exists(p) ? Optional.of(p) : Optional.empty();
            }
        };
    }

    static ModContainer ofResources(String id) {
        return new ModContainer() {
            public String getId() { return id; }
            public Optional<Path> findPath(String file) {
                // Looks the file up on the whole class path, so it may find a same-named resource
                // outside this mod; Fabric Loader searches only the mod's own root paths.
                URL url = ModContainer.class.getClassLoader().getResource(file);
                if (url == null) return Optional.empty();
                try {
                    if (!"jar".equals(url.getProtocol())) return Optional.of(Path.of(url.toURI()));
                    try {
                        return Optional.of(Path.of(url.toURI()));
                    } catch (FileSystemNotFoundException e) {
                        return Optional.of(FileSystems.newFileSystem(url.toURI(), Map.of()).provider().getPath(url.toURI()));
                    }
                } catch (Exception e) {
                    return Optional.empty();
                }
            }
        };
    }
}
