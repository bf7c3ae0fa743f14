// Stand-in for Minecraft's ClientPlayerEntity (class_746): not the real game. The client's own
// player (class_310.field_1724); keeps the chat messages sent to it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 {
    private final List<class_2561> messages = new ArrayList<>();

    /** sendMessage(message, overlay) */
    public void method_7353(class_2561 message, boolean overlay) { messages.add(message); }

    /** Stand-in only: the messages sent to this player, in order. */
    public List<class_2561> messages() { return messages; }
}
