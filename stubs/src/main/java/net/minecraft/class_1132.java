// Stand-in for Minecraft's IntegratedServer (class_1132): not the real game. The server of the
// single-player world the client is in.
package net.minecraft;

public class class_1132 {
    private final class_5219 saveProperties;

    public class_1132(String levelName) { this.saveProperties = new class_5219(levelName); }

    /** getSaveProperties */
    public class_5219 method_27728() { return saveProperties; }
}
