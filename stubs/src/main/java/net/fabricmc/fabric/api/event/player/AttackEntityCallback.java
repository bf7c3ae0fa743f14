// Stand-in for Fabric API's AttackEntityCallback: not the real library. Fired when the player
// attacks an entity; every listener is called and the first result other than PASS is the result.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3966;

@FunctionalInterface
public interface AttackEntityCallback {
    /**
     * Every listener is called; Fabric API stops at the first result other than PASS.
     */
    Event<AttackEntityCallback> EVENT = new Event<>(listeners -> (player, world, hand, entity, hitResult) -> {
        class_1269 result = class_1269.field_5811;
        for (AttackEntityCallback listener : listeners) {
            class_1269 r = listener.interact(player, world, hand, entity, hitResult);
            if (result == class_1269.field_5811) result = r;
        }
        return result;
    });

    /** hitResult may be null. */
    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_1297 entity, class_3966 hitResult);
}
