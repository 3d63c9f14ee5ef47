// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; it draws nothing. ChaosLib's mixin
// is applied as it would be: shouldRender keeps multipart entities whose parts may be in view.
package net.minecraft.client.renderer.entity;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Whether the entity is drawn this frame: its box is in view, or ChaosLib forces a multipart entity in. */
    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5))
                || GeoMultipartClientHooks.shouldForceRender(entity, cameraX, cameraY, cameraZ);
    }
}
