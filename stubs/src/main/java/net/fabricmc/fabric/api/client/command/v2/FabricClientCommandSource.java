// Stand-in for Fabric API's FabricClientCommandSource: not the real library. Feedback goes to
// the player's chat as a local message.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public class FabricClientCommandSource {
    private final class_310 client;

    public FabricClientCommandSource(class_310 client) { this.client = client; }

    /**
     * This stub needs a player; Fabric API adds feedback to the chat HUD directly.
     */
    public void sendFeedback(class_2561 message) { client.field_1724.method_7353(message, false); }

    public class_310 getClient() { return client; }
}
