/*
 * Tests that client copies follow the animation the server plays, both the clips chosen from
 * movement and a one-off trigger sent through GeoAnimationSync. The first test only advances the
 * host and reads the client level's copies by entity id. The second mirrors a dragon, triggers a
 * sequence, and compares the server's authoritative controllers and the client's predicted-hitbox
 * controllers. It also checks that the client's predicted wing pose matches the server's.
 */
package dev.fentanix.chaoslib.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController;
import dev.fentanix.chaoslib.common.api.animation.AnimationPlaybackController.BlendMode;
import dev.fentanix.chaoslib.common.api.animation.RawAnimation;
import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.MultipartMobExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.testing.TestGame;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeoAnimationSyncTest {
    /**
     * A single game shared by both tests; the entities are spawned at separate positions.
     */
    private static final TestGame game = new TestGame();

    @Test
    void clientCopiesOfServerEntitiesPlayTheClipsTheServerPlays() {
        DragonMobExample dragon = game.spawn(game.dragonType.get().create(game.level), 20.0, 8.0, 20.0);
        dragon.setNoAi(true);
        // With no AI or gravity the dragon stays hovering at y 8, where the fly clip is expected.
        dragon.setNoGravity(true);
        MultipartMobExample mob = game.spawn(ChaosExampleContent.multipartEntity().create(game.level), -20.0, 0.0, 20.0);
        mob.setNoAi(true);
        mob.setSpeed(0.1F);
        // Forward input at speed 0.1 moves the mob without AI, so the server picks the walk clip.
        mob.setZza(1.0F);
        // Forty host ticks give the server time to choose clips and send them to the client
        // copies.
        for (int i = 0; i < 40; i++) {
            game.host.tick();
        }
        assertEquals(DragonMobExample.ANIMATION_FLY, dragon.currentPose().clipName());
        assertEquals(DragonMobExample.ANIMATION_FLY, ((DragonMobExample) game.clientLevel.getEntity(dragon.getId())).currentPose().clipName(),
                "the hovering dragon's copy flies too");
        assertEquals(MultipartMobExample.ANIMATION_WALK, mob.currentPose().clipName());
        assertEquals(MultipartMobExample.ANIMATION_WALK, ((MultipartMobExample) game.clientLevel.getEntity(mob.getId())).currentPose().clipName(),
                "the walking mob's copy walks too");
    }

    @Test
    void aServerTriggerPlaysOnTheServerAndOnTrackingClients() {
        DragonMobExample dragon = game.spawn(game.dragonType.get().create(game.level), 3.0, 0.0, 3.0);
        dragon.setNoAi(true);
        DragonMobExample copy = game.mirror(game.dragonType.get(), dragon);
        // Plays the fly clip once, then plays glide and holds it.
        RawAnimation roar = RawAnimation.begin().thenPlay(DragonMobExample.ANIMATION_FLY).thenPlayAndHold(DragonMobExample.ANIMATION_GLIDE);

        GeoAnimationSync.trigger(dragon, roar, BlendMode.AVERAGE);
        // Each step ticks the game and then the client level, so the trigger arrives and the
        // copy's controllers advance as far as the server's.
        for (int i = 0; i < 5; i++) {
            game.tick(1);
            game.clientLevel.tick();
        }

        List<AnimationPlaybackController<DragonMobExample>> server = dragon.getAnimatableInstanceCache()
                .<DragonMobExample>getManager(AnimationRuntimeSide.SERVER_AUTHORITATIVE).getPlaybackControllers();
        List<AnimationPlaybackController<DragonMobExample>> client = copy.getAnimatableInstanceCache().<DragonMobExample>getManager(AnimationRuntimeSide.CLIENT_PREDICTED_HITBOX).getPlaybackControllers();
        for (List<AnimationPlaybackController<DragonMobExample>> controllers : List.of(server, client)) {
            // The triggered animation is expected in the last controller of each list, at the
            // highest possible priority.
            AnimationPlaybackController<?> triggered = controllers.get(controllers.size() - 1);
            assertEquals(roar, triggered.getCurrentAnimation());
            assertEquals(BlendMode.AVERAGE, triggered.getBlendMode());
            assertEquals(Integer.MAX_VALUE, triggered.getPriority());
        }
        GeoTrackedBonePose played = TestGame.partState(dragon, DragonMobExample.BONE_WING_LEFT_TIP).part().getTrackedPose();
        GeoTrackedBonePose predicted = GeoMultipartClientPoseStore.snapshot(copy).getCurrentPoseOrNull(DragonMobExample.BONE_WING_LEFT_TIP);
        // Positions are compared relative to each entity, so the check concerns the wing's offset
        // from its body and not where each entity stands, within 0.01.
        assertEquals(0.0, played.position().subtract(dragon.position()).distanceTo(predicted.position().subtract(copy.position())), 0.01,
                "the client's predicted wing follows the triggered animation as the server's does");
        // The first controller still plays its own clip, so the trigger took a separate controller
        // rather than replacing it.
        assertTrue(server.get(0).getCurrentAnimation() != null && !server.get(0).getCurrentAnimation().equals(roar), "the dragon's own controller keeps its pose");
    }
}
