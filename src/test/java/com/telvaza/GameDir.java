package com.telvaza;

import net.minecraft.class_310;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: a small game directory written by the test, and the stand-in client on it. */
public final class GameDir {
    private GameDir() {}

    /** Writes each (relative path, content) pair under root. */
    public static Path write(Path root, String... pathsAndContents) throws IOException {
        // Arguments alternate path then content, so the count must be even; an odd trailing path
        // gets its directories created and then throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path p = root.resolve(pathsAndContents[i]);
            // Files.writeString does not create missing directories, so the parent is made first.
            Files.createDirectories(p.getParent());
            Files.writeString(p, pathsAndContents[i + 1], StandardCharsets.UTF_8);
        }
        return root;
    }

    /** Writes a zip at root/zipPath holding one entry. */
    public static void zip(Path root, String zipPath, String entry, String content) throws IOException {
        Path p = root.resolve(zipPath);
        Files.createDirectories(p.getParent());
        // The zip stream closes before the file stream, which completes the archive; a zip left
        // unclosed is not readable.
        try (OutputStream out = Files.newOutputStream(p); ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(content.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
    }

    public static class_310 start(Path root) {
        return new class_310(root);
    }
}
