// Stand-in for Minecraft's Entity (class_1297): not the real game. An entity with a uuid, a
// position and a size; its box stands on its position.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    private final class_243 pos;
    private final double width;
    private final double height;

    public class_1297(UUID uuid, class_243 pos, double width, double height) {
        this.uuid = uuid;
        this.pos = pos;
        this.width = width;
        this.height = height;
    }

    /** getUuid */
    public UUID method_5667() { return uuid; }

    /** getPos */
    public class_243 method_19538() { return pos; }

    /** getBoundingBox: width wide on x and z around the position, height high above it */
    public class_238 method_5829() {
        double w = width / 2;
        return new class_238(pos.field_1352 - w, pos.field_1351, pos.field_1350 - w,
                pos.field_1352 + w, pos.field_1351 + height, pos.field_1350 + w);
    }

    // ---- Id, size and coordinates ----
    private static int nextId;
    private final int id = ++nextId;

    /** getId: a number given in the order entities are made. */
    public int method_5628() { return id; }

    /** getWidth */
    public float method_17681() { return (float) width; }

    /** getHeight */
    public float method_17682() { return (float) height; }

    /** getX */
    public double method_23317() { return pos.field_1352; }

    /** getZ */
    public double method_23321() { return pos.field_1350; }

    /** getBlockPos: the block the position is in */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));
    }
}
