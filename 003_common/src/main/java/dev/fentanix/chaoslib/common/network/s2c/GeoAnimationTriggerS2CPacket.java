/*
 * Wire form of a triggered animation: the entity id, the blend mode, then the stage list, with
 * each stage written as an animation name and a playback mode. decode reads these in the same
 * order. It rebuilds the RawAnimation through fromStages and refuses stage lists that are empty or
 * longer than 32.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.network.ChaosPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Tells a tracking client to play the bounded stage sequence triggered on the
 * server for an entity.
 */
public record GeoAnimationTriggerS2CPacket(
        int entityId,
        RawAnimation animation,
        AnimationPlaybackController.BlendMode blendMode
) implements ChaosPacket {
    public static final ResourceLocation ID = ChaosLib.id("animation_trigger");

    /**
     * Only decode checks this limit; encode writes whatever stage list the animation holds.
     */
    private static final int MAX_STAGES = 32;
    /**
     * The same name length limit is passed to both the write and the read of each stage name.
     */
    private static final int MAX_ANIMATION_NAME_LENGTH = 256;

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130068_(blendMode);
        buf.m_236828_(animation.getStages(), (target, stage) -> {
            target.m_130072_(stage.animationName(), MAX_ANIMATION_NAME_LENGTH);
            target.m_130068_(stage.playbackMode());
        });
    }

    public static GeoAnimationTriggerS2CPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        AnimationPlaybackController.BlendMode blendMode =
                buf.m_130066_(AnimationPlaybackController.BlendMode.class);
        // The count is checked before the list is allocated. For example, 0 or 33 throws, while
        // any value from 1 to 32 goes on to read stages.
        int stageCount = buf.m_130242_();
        if (stageCount <= 0 || stageCount > MAX_STAGES) {
            throw new IllegalArgumentException("Invalid triggered animation stage count");
        }

        List<RawAnimation.Stage> stages = new ArrayList<>(stageCount);
        for (int index = 0; index < stageCount; index++) {
            // Arguments are evaluated left to right, so the name is read before the playback mode,
            // matching the order encode writes them.
            stages.add(new RawAnimation.Stage(
                    buf.m_130136_(MAX_ANIMATION_NAME_LENGTH),
                    buf.m_130066_(RawAnimation.PlaybackMode.class)
            ));
        }
        return new GeoAnimationTriggerS2CPacket(
                entityId,
                RawAnimation.fromStages(stages),
                blendMode
        );
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }
}
