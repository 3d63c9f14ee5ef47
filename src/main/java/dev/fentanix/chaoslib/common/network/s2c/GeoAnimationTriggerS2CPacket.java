/*
 * Server-to-client payload carrying an entity network id, a blend mode and a staged animation.
 * Encode writes the id as a VarInt, then the blend mode enum, then a length-prefixed list of
 * stages, each as a name string and a playback mode. Decode reads back the same order and rebuilds
 * the animation through RawAnimation.fromStages.
 */
package dev.fentanix.chaoslib.common.network.s2c;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GeoAnimationTriggerS2CPacket(int entityId, RawAnimation animation,
                                           AnimationPlaybackController.BlendMode blendMode) implements CustomPacketPayload {

  public static final Type<GeoAnimationTriggerS2CPacket> TYPE =
      new Type<>(ChaosLib.id("animation_trigger"));

  public static final StreamCodec<FriendlyByteBuf, GeoAnimationTriggerS2CPacket> STREAM_CODEC =
      CustomPacketPayload.codec(
          GeoAnimationTriggerS2CPacket::encode,
          GeoAnimationTriggerS2CPacket::decode
      );

  /**
   * Only decode enforces this cap, so the sending side does not limit how many stages it writes.
   */
  private static final int MAX_STAGES = 32;
  /**
   * This bound is passed to both writeUtf and readUtf for every stage name.
   */
  private static final int MAX_ANIMATION_NAME_LENGTH = 256;

  private void encode(FriendlyByteBuf buf) {
    buf.writeVarInt(entityId);
    buf.writeEnum(blendMode);
    buf.writeCollection(animation.getStages(), (b, stage) -> {
      b.writeUtf(stage.animationName(), MAX_ANIMATION_NAME_LENGTH);
      b.writeEnum(stage.playbackMode());
    });
  }

  private static GeoAnimationTriggerS2CPacket decode(FriendlyByteBuf buf) {
    int entityId = buf.readVarInt();
    AnimationPlaybackController.BlendMode blendMode =
        buf.readEnum(AnimationPlaybackController.BlendMode.class);
    int stageCount = buf.readVarInt();
    // An empty or oversized count throws before the list is allocated: 0 or 33 is rejected, while
    // 1 through 32 proceed.
    if (stageCount <= 0 || stageCount > MAX_STAGES) {
      throw new IllegalArgumentException("Invalid triggered animation stage count");
    }
    List<RawAnimation.Stage> stages = new ArrayList<>(stageCount);
    for (int i = 0; i < stageCount; i++) {
      stages.add(new RawAnimation.Stage(buf.readUtf(MAX_ANIMATION_NAME_LENGTH),
          buf.readEnum(RawAnimation.PlaybackMode.class)));
    }
    RawAnimation animation = RawAnimation.fromStages(stages);
    return new GeoAnimationTriggerS2CPacket(entityId, animation, blendMode);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
