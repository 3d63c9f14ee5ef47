package dev.fentanix.chaoslib.common.network;

import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.network.s2c.GeoAnimationTriggerS2CPacket;
import dev.fentanix.chaoslib.common.platform.Services;

import net.minecraft.world.entity.Entity;

/**
 * Triggers one finite animation on an animatable. On the logical server the
 * animation also plays on the authoritative runtime and is sent to every client
 * tracking the entity.
 */
public final class GeoAnimationSync {
    private GeoAnimationSync() {
    }

    /**
     * Validation runs before anything plays or is sent, so a rejected animation leaves both sides
     * untouched. A null blend mode falls back to ADDITIVE.
     */
    public static void trigger(
            GeoAnimatable animatable,
            RawAnimation animation,
            AnimationPlaybackController.BlendMode blendMode
    ) {
        if (animation == null || animation.isEmpty()) {
            throw new IllegalArgumentException(
                    "Triggered animation must contain at least one stage"
            );
        }

        AnimationPlaybackController.BlendMode blend = blendMode == null
                ? AnimationPlaybackController.BlendMode.ADDITIVE : blendMode;
        // Non-entity animatables always take the else branch and play only on the default manager.
        // Nothing is sent for them.
        if (animatable instanceof Entity entity && !entity.m_9236_().m_5776_()) {
            // Server side: play on the authoritative runtime and forward to trackers.
            animatable.getAnimatableInstanceCache()
                    .getManager(AnimationRuntimeSide.SERVER_AUTHORITATIVE)
                    .triggerAnimation(animation, blend);
            // The packet carries the already-defaulted blend, so clients never receive a null mode
            // from here.
            Services.NETWORK.sendToTracking(
                    entity,
                    new GeoAnimationTriggerS2CPacket(entity.m_19879_(), animation, blend)
            );
        } else {
            animatable.getAnimatableInstanceCache().getManager().triggerAnimation(animation, blend);
        }
    }
}
