// Stand-in for Minecraft's VertexConsumerProvider (class_4597): not the real game. One vertex
// consumer for every render layer.
package net.minecraft;

public class class_4597 {
    /** Stand-in only: the consumer every layer draws into. */
    public final class_4588 consumer = new class_4588();

    /**
     * Every layer gets the same consumer here; the game returns one for the given layer.
     */
    public class_4588 getBuffer(class_1921 layer) { return consumer; }
}
