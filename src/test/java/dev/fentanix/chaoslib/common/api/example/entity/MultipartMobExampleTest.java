/*
 * Spawns the multipart example mob with its AI off and checks three things through its tracked
 * part states: which animation clip moves which bone, whether its own or another mob's parts block
 * its path, and how much damage a hit on each part deals. Each test spawns its mobs at separate
 * coordinates in the one shared TestGame.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.testing.TestGame;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MultipartMobExampleTest {
    static final TestGame GAME = new TestGame();
    static MultipartMobExample mobAt(double x, double z) {
        MultipartMobExample mob = GAME.spawn(ChaosExampleContent.multipartEntity().create(GAME.level), x, 0.0, z);
        // With AI off the mob stays where it spawned; the walk test moves it by setting its speed
        // and forward input directly.
        mob.setNoAi(true);
        GAME.tick(1);
        return mob;
    }

    static GeoTrackedBonePose pose(MultipartMobExample mob, String bone) {
        return TestGame.partState(mob, bone).pose();
    }

    @Test
    void partsFollowTheIdleClipStandingAndTheWalkClipWalking() {
        MultipartMobExample mob = mobAt(-16.0, -16.0);
        GAME.tick(10);
        GeoTrackedBonePose head = pose(mob, MultipartMobExample.BONE_HEAD);
        GeoTrackedBonePose tail = pose(mob, MultipartMobExample.BONE_TAIL);
        GAME.tick(5);
        // A rotation dot of 1 means an unchanged rotation: over 5 ticks the head must drop below
        // 0.99999, while the tail stays within 1e-6 of 1.
        assertTrue(pose(mob, MultipartMobExample.BONE_HEAD).rotationDot(head) < 0.99999F, "the idle clip nods the head");
        assertEquals(1.0F, pose(mob, MultipartMobExample.BONE_TAIL).rotationDot(tail), 1e-6, "the idle clip leaves the tail still");

        // Speed 0.1 and a forward input of 1 make it walk, so the walk clip plays and the tail
        // must swing in 3 ticks.
        mob.setSpeed(0.1F);
        mob.setZza(1.0F);
        GAME.tick(10);
        tail = pose(mob, MultipartMobExample.BONE_TAIL);
        GAME.tick(3);
        assertTrue(pose(mob, MultipartMobExample.BONE_TAIL).rotationDot(tail) < 0.9999F, "the walk clip swings the tail");
    }

    @Test
    void aMobPathsThroughItsOwnPartsButNotThroughAnotherMobsParts() {
        MultipartMobExample mob = mobAt(-16.0, 16.0);
        assertTrue(mob.getNavigation().moveTo(-16.0, 0.0, 21.0, 1.0), "its own head does not block the way");
        // The second mob stands at z 20, right before the target at z 21, so its parts now lie in
        // the way.
        mobAt(-16.0, 20.0);
        assertFalse(mob.getNavigation().moveTo(-16.0, 0.0, 21.0, 1.0), "another mob's parts block it");
    }

    @Test
    void aHitOnTheHeadTakesFourTimesWhatAHitOnTheTailTakes() {
        float head = healthLostByHitOn(mobAt(16.0, -16.0), MultipartMobExample.BONE_HEAD, 2.2);
        float tail = healthLostByHitOn(mobAt(16.0, 16.0), MultipartMobExample.BONE_TAIL, -2.2);
        // With a base of 2, a head hit must remove 4 and a tail hit 1, a ratio of four.
        float damage = 2.0F;
        assertEquals(damage * 2.0F, head, 1e-4, "the head takes double damage");
        assertEquals(damage * 0.5F, tail, 1e-4, "the tail takes half");
    }

    private static float healthLostByHitOn(MultipartMobExample mob, String bone, double standOff) {
        Vec3 part = TestGame.partState(mob, bone).enclosingBox().getCenter();
        // The player stands 2.2 blocks off the part along z, in front for the head and behind for
        // the tail, and looks at its centre before attacking.
        GAME.player.setPos(part.x, 0.0, part.z + standOff);
        TestGame.lookAt(GAME.player, part);
        GAME.tick(13);
        GAME.player.attack(mob);
        // Loss is read from max health, which works because each call hits a freshly spawned mob.
        return mob.getMaxHealth() - mob.getHealth();
    }
}
