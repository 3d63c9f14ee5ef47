package dev.fentanix.chaoslib.common.api.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.engine.ChaosEngineConfig;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.util.GeoImmediateRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a {@link ChaosRetainedAppearance} as an item. The caller supplies the packed light and
 * overlay explicitly. Bone poses come from {@link GeoAnimationRuntime} driven by the
 * {@linkplain ChaosEngineConfig#currentAnimationSeconds() client animation clock}.
 */
@ClientOnly
public final class ChaosRetainedItemRenderer {
  private static final Map<ResourceLocation, BakedGeoModel> MODEL_CACHE = new ConcurrentHashMap<>();

  private ChaosRetainedItemRenderer() {
  }

  public static void clearCaches() {
    MODEL_CACHE.clear();
  }

  /**
   * {@code poseStack} must already be translated to the render origin; the model is centred
   * horizontally on the unit cell at that origin.
   */
  public static void render(
      ChaosRetainedAppearance appearance,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int packedLight,
      int packedOverlay) {
    // Models are loaded once per id, and the same instance is reused on every call until
    // clearCaches empties the cache.
    BakedGeoModel model = MODEL_CACHE.computeIfAbsent(appearance.model(), GeoModelLoader::load);
    // The cached model keeps the bone pose from its last render, so it is reset first. Otherwise a
    // non-animated appearance would show a stale pose.
    model.resetPose();
    applyPose(model, appearance);

    VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutout(appearance.texture()));
    poseStack.pushPose();
    // Centre the model on the X/Z axes of the unit cell.
    poseStack.translate(0.5D, 0.0D, 0.5D);
    GeoImmediateRenderer.renderModel(model, poseStack, buffer, packedLight, packedOverlay, appearance.tint());
    poseStack.popPose();
  }

  private static void applyPose(BakedGeoModel model, ChaosRetainedAppearance appearance) {
    // With no animation, no clip, or animateInHand false, the model stays in the rest pose set by
    // resetPose.
    if (appearance.animation() == null
        || appearance.clip() == null
        || !appearance.animateInHand()) {
      return;
    }

    GeoAnimationData animationData = GeoAnimationLoader.load(appearance.animation());
    GeoAnimationData.AnimationClip clip = animationData.get(appearance.clip());
    if (clip == null) {
      return;
    }

    float time = ChaosEngineConfig.currentAnimationSeconds() * appearance.animationSpeed();
    float length = clip.lengthSeconds();
    // Looping clips wrap around their length; one-shot clips clamp to it.
    if (length > 0.0F) {
      if (clip.loop()) {
        time %= length;
        // Java's % keeps the dividend's sign, so a negative time (for example from a negative
        // speed) leaves a negative remainder: -1.5 % 1.0 = -0.5, shifted here to 0.5.
        if (time < 0.0F) {
          time += length;
        }
      } else {
        time = Math.min(Math.max(time, 0.0F), length);
      }
    }

    GeoAnimationRuntime.applyClipPose(animationData, appearance.clip(), time, model::getBone);
  }
}
