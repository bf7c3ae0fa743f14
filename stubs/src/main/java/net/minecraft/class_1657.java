// Stand-in for Minecraft's PlayerEntity (class_1657): not the real game. A player entity,
// 0.6 wide and 1.8 high.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1297 {
    public class_1657(UUID uuid, class_243 pos) {
        super(uuid, pos, 0.6, 1.8);
    }
}
