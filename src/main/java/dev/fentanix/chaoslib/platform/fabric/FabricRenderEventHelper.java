/*
 * Turns two Fabric world-render events into ChaosLib render stages. The static block registers
 * both events once, when the class initialises. Each event wraps the camera, pose stack,
 * projection and partial tick into a ChaosWorldRenderContext for the shared dispatcher. Listeners
 * added through the service go into that same dispatcher.
 */
package dev.fentanix.chaoslib.platform.fabric;

import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderStage;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderStageDispatcher;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderStageListener;
import dev.fentanix.chaoslib.common.platform.services.RenderEventHelper;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

public final class FabricRenderEventHelper implements RenderEventHelper {

    static {
        // Fabric renders block entities between these two events.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> dispatch(ChaosWorldRenderStage.AFTER_ENTITIES, context));
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(context -> dispatch(ChaosWorldRenderStage.AFTER_BLOCK_ENTITIES, context));
    }

    @Override
    public void registerWorldRenderStageListener(ChaosWorldRenderStageListener listener) {
        ChaosWorldRenderStageDispatcher.addListener(listener);
    }

    private static void dispatch(ChaosWorldRenderStage stage, WorldRenderContext context) {
        // Each event builds a new context, so the two stages never share one context object.
        ChaosWorldRenderStageDispatcher.dispatch(new ChaosWorldRenderContext(stage, context.camera(), context.matrixStack(),
                context.projectionMatrix(), context.tickCounter().getGameTimeDeltaPartialTick(false)));
    }
}
