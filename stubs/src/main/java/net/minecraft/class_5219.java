// Stand-in for Minecraft's SaveProperties (class_5219): not the real game. The saved properties
// of a single-player world.
package net.minecraft;

public class class_5219 {
    private final String levelName;

    public class_5219(String levelName) { this.levelName = levelName; }

    /** getLevelName */
    public String method_150() { return levelName; }
}
