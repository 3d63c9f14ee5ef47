package dev.fentanix.chaoslib.common.client.animation;

import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.network.s2c.GeoAnimationTriggerS2CPacket;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Plays an animation the server triggered on the client's copy of the entity, as {@code GeoAnimationSync} does on the
 * server. Runs on the client thread.
 */
@ClientOnly
public final class GeoAnimationClientHandler {
    private GeoAnimationClientHandler() {
    }

    public static void handle(GeoAnimationTriggerS2CPacket packet) {
        Minecraft client = Minecraft.getInstance();
        // Before a world is loaded there is no level, and the packet is dropped.
        Entity entity = client.level == null ? null : client.level.getEntity(packet.entityId());
        // An id that matches no loaded entity, or an entity that is not a GeoAnimatable, is
        // ignored without error.
        if (entity instanceof GeoAnimatable animatable) {
            animatable.getAnimatableInstanceCache().getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX).triggerAnimation(packet.animation(), packet.blendMode());
        }
    }
}
