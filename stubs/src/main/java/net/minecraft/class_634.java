// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): not the real game. Keeps the
// chat messages the player sends.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_634 {
    private final List<String> sent = new ArrayList<>();

    /** sendChatMessage */
    public void method_45729(String message) { sent.add(message); }

    /** Stand-in only: the chat messages sent, in order. */
    public List<String> sent() { return sent; }
}
