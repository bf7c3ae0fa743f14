// Stand-in for Fabric API's ClientCommandRegistrationCallback: not the real library. Fired once by
// the stand-in game with its client command dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback l : listeners) l.register(dispatcher, registryAccess);
    });

    /** registryAccess: the stand-in game has none to give and passes null. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
