// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.ai.attributes;

/** The default attribute values of an entity type. */
public class AttributeSupplier {
    private AttributeSupplier() {
    }

    public static class Builder {
        public AttributeSupplier build() {
            return new AttributeSupplier();
        }
    }
}
