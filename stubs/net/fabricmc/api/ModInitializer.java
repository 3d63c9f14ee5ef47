// Stand-in for Fabric Loader: the common entrypoint the loader starts.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
