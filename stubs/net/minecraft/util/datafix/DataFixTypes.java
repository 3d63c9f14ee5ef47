// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.util.datafix;

/** The kind of data a saved file holds, for upgrading old files; ChaosLib passes none. */
public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
