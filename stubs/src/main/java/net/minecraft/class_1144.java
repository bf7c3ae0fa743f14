// Stand-in for Minecraft's SoundManager (class_1144): not the real game. Plays nothing.
package net.minecraft;

public class class_1144 {}
