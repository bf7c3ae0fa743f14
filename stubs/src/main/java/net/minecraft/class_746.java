// Stand-in for Minecraft's ClientPlayerEntity (class_746): not the real game. The client's own
// player (class_310.field_1724).
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_1657 {
    public class_746(UUID uuid, class_243 pos) {
        super(uuid, pos);
    }
}
