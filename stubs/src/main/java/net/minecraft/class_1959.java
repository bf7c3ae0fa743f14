// Stand-in for Minecraft's Biome (class_1959): not the real game. A biome known by its id.
package net.minecraft;

public final class class_1959 {
    private final class_2960 id;

    public class_1959(class_2960 id) { this.id = id; }

    @Override public String toString() { return id.toString(); }
}
