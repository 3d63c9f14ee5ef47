/*
 * Starts a staged animation on a geo animatable and, for a server-side entity, also sends it to
 * the clients tracking that entity. The trigger method validates the animation, resolves the blend
 * mode, and then picks one of two runtime managers from the animatable's instance cache depending
 * on which side the call runs on.
 */
package dev.fentanix.chaoslib.common.network;

import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.network.s2c.GeoAnimationTriggerS2CPacket;
import dev.fentanix.chaoslib.common.platform.Services;

import net.minecraft.world.entity.Entity;

/** Triggers an animation on both the local authoritative server runtime and tracking clients. */
public final class GeoAnimationSync {
  private GeoAnimationSync() {
  }

  public static void trigger(GeoAnimatable animatable, RawAnimation animation, AnimationPlaybackController.BlendMode blendMode) {
    if (animation == null || animation.isEmpty()) {
      throw new IllegalArgumentException("Triggered animation must contain at least one stage");
    }
    // A null blend mode falls back to ADDITIVE. The resolved value goes both to the local manager
    // and into the packet, so server and clients play the same mode.
    AnimationPlaybackController.BlendMode resolvedBlendMode = blendMode == null
        ? AnimationPlaybackController.BlendMode.ADDITIVE
        : blendMode;
    if (animatable instanceof Entity entity && !entity.level().isClientSide()) {
      animatable.getAnimatableInstanceCache()
          .getManager(AnimationRuntimeSide.SERVER_AUTHORITATIVE)
          .triggerAnimation(animation, resolvedBlendMode);
      Services.NETWORK.sendToTracking(
          entity,
          new GeoAnimationTriggerS2CPacket(entity.getId(), animation, resolvedBlendMode)
      );
      return;
    }
    // Client-side entities and any animatable that is not an Entity reach this line. They run only
    // the client-predicted manager, and no packet is sent.
    animatable.getAnimatableInstanceCache().getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX).triggerAnimation(animation, resolvedBlendMode);
  }
}
