// Stand-in for Minecraft's ClientPlayerEntity (class_746): not the real game. The client's own
// player (class_310.field_1724); keeps the chat messages shown to it, and its network handler
// keeps the chat messages it sends.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_746 extends class_1657 {
    /**
     * Overlay messages land here too, not over the hotbar.
     */
    private final List<class_2561> messages = new ArrayList<>();
    /** networkHandler */
    public final class_634 field_3944 = new class_634();

    public class_746(UUID uuid, class_243 pos) {
        super(uuid, pos);
    }

    /** sendMessage(message, overlay): a local message in the player's chat. */
    public void method_7353(class_2561 message, boolean overlay) { messages.add(message); }

    /** Stand-in only: the messages shown to this player, in order. */
    public List<class_2561> messages() { return messages; }
}
