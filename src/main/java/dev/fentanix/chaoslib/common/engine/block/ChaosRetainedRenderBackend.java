/*
 * The contract ChaosRetainedBlockEntityManager relies on: registerDraw returns a draw slot for
 * addInstance, and addInstance returns an instance slot. The manager later passes both slots to
 * removeInstance, while retrigger moves a triggered instance toward open or closed.
 */
package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface ChaosRetainedRenderBackend extends AutoCloseable {
	int registerDraw(BakedGeoModel model, @Nullable GeoAnimationData animation, @Nullable String clip,
			ResourceLocation texture, RenderType renderType, float boundingRadius);

	/**
	 * The returned instance slot is the handle for removeInstance and retrigger.
	 */
	int addInstance(int drawSlot, int x, int y, int z, float originX, float originY, float originZ,
			float phase, float speed, int tint, int packedLight, int yawSteps, int[] faceLight, int cullMask,
			boolean triggered, float restingCycle);

	void removeInstance(int drawSlot, int instanceSlot);

	void retrigger(int instanceSlot, boolean open);

	void clear();

	void render(ChaosWorldRenderContext context);

	@Override
	void close();
}
