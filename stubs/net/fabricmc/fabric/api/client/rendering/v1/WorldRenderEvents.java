// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Points in the level renderer's frame: entities are drawn before {@link #AFTER_ENTITIES}, block entities after it and before {@link #BEFORE_DEBUG_RENDER}. */
public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class, callbacks -> context -> {
        for (AfterEntities callback : callbacks) {
            callback.afterEntities(context);
        }
    });

    public static final Event<DebugRegion> BEFORE_DEBUG_RENDER = EventFactory.createArrayBacked(DebugRegion.class, callbacks -> context -> {
        for (DebugRegion callback : callbacks) {
            callback.beforeDebugRender(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface DebugRegion {
        void beforeDebugRender(WorldRenderContext context);
    }
}
