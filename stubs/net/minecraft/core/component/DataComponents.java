// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.core.component;

public final class DataComponents {
    /** Present on items that can be eaten. */
    public static final DataComponentType<Object> FOOD = new DataComponentType<>("food");

    private DataComponents() {
    }
}
