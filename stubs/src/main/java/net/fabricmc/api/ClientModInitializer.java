// Stand-in for Fabric Loader's ClientModInitializer: not the real library. The client
// entrypoint the stand-in game creates from fabric.mod.json.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
