// Stand-in for Minecraft's NarrationMessageBuilder (class_6382): not the real game. There is no
// narrator here, so it takes nothing.
package net.minecraft;

public class class_6382 {}
