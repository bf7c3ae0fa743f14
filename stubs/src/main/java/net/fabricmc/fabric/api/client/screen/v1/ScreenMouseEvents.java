// Stand-in for Fabric API's ScreenMouseEvents: not the real library. The stand-in game asks a
// screen's allowMouseClick event before it passes a click to the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    private static final Map<class_437, Event<AllowMouseClick>> ALLOW_CLICK = new WeakHashMap<>();

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ALLOW_CLICK.computeIfAbsent(screen, s -> new Event<>(listeners -> (sc, x, y, button) -> {
            for (AllowMouseClick l : listeners) if (!l.allowMouseClick(sc, x, y, button)) return false;
            return true;
        }));
    }

    static void reset(class_437 screen) { ALLOW_CLICK.remove(screen); }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}
