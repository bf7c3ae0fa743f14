// Stand-in for Minecraft's ActionResult (class_1269): not the real game.
package net.minecraft;

/**
 * Only PASS here; the game's ActionResult also has SUCCESS and FAIL.
 */
public enum class_1269 {
    /** PASS: the action goes on to the next handler */
    field_5811
}
