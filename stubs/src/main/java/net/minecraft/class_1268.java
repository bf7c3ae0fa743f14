// Stand-in for Minecraft's Hand (class_1268): not the real game.
package net.minecraft;

/**
 * Only MAIN_HAND here; the game's Hand also has OFF_HAND.
 */
public enum class_1268 {
    /** MAIN_HAND */
    field_5808
}
