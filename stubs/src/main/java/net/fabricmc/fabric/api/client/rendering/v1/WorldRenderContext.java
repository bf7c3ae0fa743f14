// Stand-in for Fabric API's WorldRenderContext: not the real library. What a world render event
// hands its listeners: the matrix stack, the camera and the vertex consumers.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public record WorldRenderContext(class_4587 matrixStack, class_4184 camera, class_4597 consumers) {
}
