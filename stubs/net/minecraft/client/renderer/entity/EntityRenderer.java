// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls; it draws nothing. ChaosLib's mixin
// is applied as it would be: shouldRender keeps multipart entities whose parts may be in view.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartClientHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Whether the entity is drawn this frame: its box is in view, or ChaosLib forces a multipart entity in. */
    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5))
                || GeoMultipartClientHooks.shouldForceRender(entity, cameraX, cameraY, cameraZ);
    }

    /** Draws the entity's name tag; the game's text renderer is not rebuilt. */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    /** Whether the entity's name is shown: the stand-in entities carry no custom names. */
    protected boolean shouldShowName(T entity) {
        return false;
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
