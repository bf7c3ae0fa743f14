// Stand-in for Fabric API's ScreenEvents: not the real library. AFTER_INIT is fired by the
// stand-in Screen at the end of each init; a screen's own afterRender event is fired by the
// stand-in game after the screen renders, and is dropped when the screen inits again.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenEvents {
    private ScreenEvents() {}

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, w, h) -> {
        AFTER_RENDER.remove(screen);
        ScreenMouseEvents.reset(screen);
        for (AfterInit l : listeners) l.afterInit(client, screen, w, h);
    });

    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> new Event<>(listeners -> (sc, ctx, x, y, delta) -> {
            for (AfterRender l : listeners) l.afterRender(sc, ctx, x, y, delta);
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
