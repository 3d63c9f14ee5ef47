// Stand-in for Fabric Loader: the client entrypoint the loader starts.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
