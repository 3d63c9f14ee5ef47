// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private EntityRendererRegistry() {
    }

    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The provider the client's renderer setup uses for {@code type}, or null. */
    public static EntityRendererProvider<?> get(EntityType<?> type) {
        // Fabric API's registry has no such lookup; this stub reads registrations back.
        return PROVIDERS.get(type);
    }
}
