// Stand-in for Minecraft's HitResult (class_239): not the real game. What the crosshair points at.
package net.minecraft;

/**
 * Empty here, unlike the game's HitResult, which holds a type and a position.
 */
public abstract class class_239 {
}
