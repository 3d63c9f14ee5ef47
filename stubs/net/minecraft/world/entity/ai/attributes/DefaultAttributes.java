// Stand-in for Minecraft 1.21.1 (Mojang names): the default attributes of each living entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    /** Where the loader's attribute registry puts a type's defaults. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        SUPPLIERS.put(type, attributes);
    }
}
