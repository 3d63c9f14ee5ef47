/*
 * Runs the multipart example content through one shared TestGame: dragons whose parts follow
 * tracked model bones, and tridents that plant and then block other tridents. Each test spawns its
 * entities at its own coordinates in the one level and moves the shared player there. It then
 * advances the game with tick and reads each part's box and pose back through partState. The
 * checks cover part layout and animation, walkers colliding with, standing on and being pushed out
 * of parts, per-part damage, mounting a part's seat, and the client receiving definitions and pose
 * snapshots.
 */
package dev.fentanix.chaoslib.common.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartState;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationClientHandler;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartPoseClientHandler;
import dev.fentanix.chaoslib.common.multipart.collision.GeoMultipartCollisionView;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionClientSync;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionRegistry;
import dev.fentanix.chaoslib.common.network.GeoClientPacketDispatcher;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartPoseSnapshotS2CPacket;
import dev.fentanix.chaoslib.testing.TestGame;
import dev.fentanix.chaoslib.testing.TestGame.Walker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MultipartJobsTest {
    /**
     * One game and level serve every test, so entities one test leaves behind stay for the others;
     * spawns use distinct coordinates, and the snapshot test filters packets by entity id.
     */
    static final TestGame GAME = new TestGame();

    /**
     * AI is switched off so the dragon holds still, and one tick runs before returning so the
     * parts have had an update before callers read their state.
     */
    static DragonMobExample dragonAt(double x, double z) {
        DragonMobExample dragon = GAME.spawn(GAME.dragonType.get().create(GAME.level), x, 0.0, z);
        dragon.setNoAi(true);
        GAME.tick(1);
        return dragon;
    }

    static GeoMultipartPartState state(DragonMobExample dragon, String bone) {
        return TestGame.partState(dragon, bone);
    }

    @Test
    void partsComeFromTheModelBonesAndFollowTheAnimationAndTheEntity() {
        DragonMobExample dragon = dragonAt(-16.0, -16.0);
        // The parts must come back in the order of TRACKED_BONES, one per listed bone.
        List<String> bones = dragon.getMultipartParts().stream().map(GeoEntityPart::getTrackedBoneName).toList();
        assertEquals(DragonMobExample.TRACKED_BONES, bones);
        GeoTrackedBonePose neck = state(dragon, DragonMobExample.BONE_NECK).pose();
        AABB body = state(dragon, DragonMobExample.BONE_BODY).enclosingBox();
        // A point 0.9 above the entity's feet must fall inside the body bone's box, which ties the
        // part to the entity's position.
        assertTrue(body.contains(dragon.position().add(0.0, 0.9, 0.0)), "the body part sits on the dragon");
        GAME.tick(15);
        // A rotation dot below 0.99999 after 15 ticks means the neck pose has turned away from the
        // one read at spawn.
        assertTrue(state(dragon, DragonMobExample.BONE_NECK).pose().rotationDot(neck) < 0.99999F, "the idle clip turns the neck");
        dragon.setPos(dragon.getX() + 3.0, dragon.getY(), dragon.getZ());
        GAME.tick(1);
        // Moving the entity 3 blocks along x must move the body box centre by the same 3, within
        // 0.05, once a tick has run.
        assertEquals(body.getCenter().x + 3.0, state(dragon, DragonMobExample.BONE_BODY).enclosingBox().getCenter().x, 0.05);
    }

    @Test
    void aDragonThatDropsOntoTheFloorStandsOnItWithGravity() {
        DragonMobExample dragon = GAME.spawn(GAME.dragonType.get().create(GAME.level), 16.0, 1.0, -16.0);
        GAME.tick(12);
        assertFalse(dragon.isNoGravity(), "the flight control lets go of the landed dragon");
        assertTrue(dragon.onGround() && !dragon.isAirborne(), "it stands on the floor, not hovering over it");
        dragon.discard();
    }

    @Test
    void partsClipStepCarrySlideAndPushOutOtherEntities() {
        DragonMobExample dragon = dragonAt(0.0, -16.0);
        GAME.tick(10);
        AABB body = state(dragon, DragonMobExample.BONE_BODY).enclosingBox();
        // Starting 2 blocks beyond the body's +x side and just above its bottom, a 3-block move
        // toward -x would end 1 block inside the body if parts did not collide.
        Walker walker = GAME.walkerAt(body.maxX + 2.0, body.minY + 0.05, body.minZ + 0.35);
        walker.move(MoverType.SELF, new Vec3(-3.0, 0.0, 0.0));
        // The expected x is maxX + 0.3, so with the walker's 0.3 half-width its -x face rests
        // against the body.
        assertEquals(body.maxX + 0.3, walker.getX(), 0.01, "stopped at the body's side");

        Block stone = new Block(BlockBehaviour.Properties.of());
        // Three stone blocks at x 1 to 3 and z -17 give the climber a floor whose top is at y 1.
        for (int x = 1; x <= 3; x++) GAME.level.setBlock(new BlockPos(x, 0, -17), stone.defaultBlockState(), Block.UPDATE_ALL);
        Walker climber = GAME.walkerAt(2.5, 1.0, -16.5);
        climber.move(MoverType.SELF, new Vec3(-2.0, 0.0, 0.0));
        // The whole 2-block move to x 0.5 must go through and end at the body's top, so the part
        // counts as ground the walker can step onto from the block.
        assertEquals(0.5, climber.getX(), 1e-6, "stepped from the block onto the body");
        assertEquals(body.maxY, climber.getY(), 1e-6);

        AABB wing = state(dragon, DragonMobExample.BONE_WING_LEFT_INNER).enclosingBox();
        // Placed 0.25 past the wing's +x edge at its top, so with the 0.3 half-width seen above
        // the walker overlaps the edge by 0.05.
        Walker slider = GAME.walkerAt(wing.maxX + 0.25, wing.maxY, wing.getCenter().z);
        GAME.tick(5);
        Vec3 landed = slider.position();
        GAME.tick(10);
        // The first 5 ticks let it land before the reference position is taken; the next 10 must
        // carry it more than 0.005 toward +x and down.
        assertTrue(slider.getX() > landed.x + 0.005 && slider.getY() < landed.y - 0.005, "slides down and off the folded wing");

        Walker rider = GAME.walkerAt(body.getCenter().x, body.maxY + 0.2, body.getCenter().z);
        GAME.tick(5);
        assertEquals(body.maxY, rider.getY(), 0.01, "standing on the body");
        // Five steps of 0.2, one tick each, move the dragon 1.0 along x, so the rider must end 1.0
        // further along, within 0.05.
        for (int i = 0; i < 5; i++) {
            dragon.setPos(dragon.getX() + 0.2, dragon.getY(), dragon.getZ());
            GAME.tick(1);
        }
        assertEquals(body.getCenter().x + 1.0, rider.getX(), 0.05, "carried with the body");

        // Starts inside the body box, at its current centre and 0.1 above its bottom.
        Walker stuck = GAME.walkerAt(state(dragon, DragonMobExample.BONE_BODY).enclosingBox().getCenter().x, body.minY + 0.1, body.getCenter().z);
        GAME.tick(10);
        // Shrinking the walker's box by 0.01 lets it touch the body's face and still pass; only
        // real overlap fails.
        assertFalse(stuck.getBoundingBox().deflate(0.01).intersects(state(dragon, DragonMobExample.BONE_BODY).enclosingBox()), "pushed out of the body");
    }

    @Test
    void meleeHitsArePassedToThePartWithItsMultiplier() {
        DragonMobExample dragon = dragonAt(16.0, -16.0);
        Vec3 head = state(dragon, DragonMobExample.BONE_HEAD).enclosingBox().getCenter();
        GAME.player.setPos(head.x, 0.0, head.z + 2.2);
        TestGame.lookAt(GAME.player, head);
        // Twelve ticks let the attack cooldown recover before the hit, though the strength is
        // still read rather than assumed to be 1.
        GAME.tick(12);
        float strength = GAME.player.getAttackStrengthScale(0.5F);
        GAME.player.attack(dragon);
        // Vanilla scales the 2-point base by 0.2 + 0.8·s², so at full strength s = 1 the hit is 2,
        // and the head's triple multiplier takes health from 120 to 114.
        float damage = 2.0F * (0.2F + strength * strength * 0.8F);
        assertEquals(120.0F - damage * 3.0F, dragon.getHealth(), 1e-4, "the head takes triple damage");
    }

    @Test
    void projectilesHurtThePartTheyStrike() {
        DragonMobExample dragon = dragonAt(-16.0, 0.0);
        Vec3 neck = state(dragon, DragonMobExample.BONE_NECK).enclosingBox().getCenter();
        throwTrident(new Vec3(neck.x + 4.0, 0.0, neck.z), neck);
        // Health starts at 120, so the loss is what the trident dealt after the part multiplier.
        float damage = 120.0F - dragon.getHealth();
        assertTrue(damage > 0.0F, "the trident hit");
        // The remainder check passes only for a loss that is a whole multiple of 2.
        assertEquals(0.0F, damage % 2.0F, 1e-4, "at the neck's double multiplier, not a wing's beside it");
    }

    @Test
    void aUseOnAPartMountsTheRiderOnItsSeat() {
        DragonMobExample dragon = dragonAt(0.0, 0.0);
        Vec3 body = state(dragon, DragonMobExample.BONE_BODY).enclosingBox().getCenter();
        // Standing 2.5 blocks along x and looking at the body centre aims the use at the body
        // part.
        GAME.player.setPos(body.x + 2.5, 0.0, body.z);
        TestGame.lookAt(GAME.player, body);
        assertEquals(InteractionResult.SUCCESS, dragon.interact(GAME.player, InteractionHand.MAIN_HAND));
        assertSame(dragon, GAME.player.getVehicle());
        GAME.tick(1);
        // The seat is the body pose offset by (0, 0.42, -0.15) in the pose's local frame; after
        // one tick the rider's y must match it to 1e-6.
        Vec3 seat = state(dragon, DragonMobExample.BONE_BODY).pose().withLocalOffset(0.0, 0.42, -0.15).position();
        assertEquals(seat.y, GAME.player.getY(), 1e-6);
        GAME.player.stopRiding();
    }

    @Test
    void definitionsAndPoseSnapshotsReachTheClient() {
        List<GeoMultipartPoseSnapshotS2CPacket> snapshots = new ArrayList<>();
        // The handlers are bound before the dragon spawns, so the first snapshot recorded for it
        // is its first one; each pose packet is recorded and also passed to the client pose
        // handler.
        GeoClientPacketDispatcher.bind(GeoMultipartDefinitionClientSync::handleManifest, GeoMultipartDefinitionClientSync::handleChunk,
                packet -> {
                    snapshots.add(packet);
                    GeoMultipartPoseClientHandler.handle(packet);
                }, GeoAnimationClientHandler::handle);
        DragonMobExample dragon = GAME.spawn(GAME.dragonType.get().create(GAME.level), 16.0, 0.0, 0.0);
        dragon.setNoAi(true);
        // mirror gives the counterpart whose client pose store the snapshots fill; 30 ticks leave
        // time for the definition chunks and several snapshots.
        DragonMobExample copy = GAME.mirror(GAME.dragonType.get(), dragon);
        GAME.tick(30);
        // Other dragons in the shared level also send snapshots, so only this dragon's are kept.
        snapshots.removeIf(packet -> packet.entityId() != dragon.getId());

        var server = dragon.getMultipartPartManager();
        // The client entry is looked up by the server's definition id and rig hash and must equal
        // the server's definition.
        Optional<GeoMultipartDefinitionRegistry.Entry> received = GeoMultipartDefinitionRegistry.getClient(server.getDefinition().id(), server.getRigHash());
        assertTrue(received.isPresent(), "the client assembled the definition");
        assertEquals(server.getDefinition(), received.get().definition());

        assertTrue(snapshots.get(0).full());
        // The first snapshot must be full, and some later one must be partial, not a stop, and
        // under 15 entries, so unchanged parts are left out.
        assertTrue(snapshots.stream().skip(1).anyMatch(s -> !s.full() && !s.stopped() && s.entries().size() < 15), "later snapshots carry only what moved");
        GeoMultipartClientPoseStore.PoseSnapshot poses = GeoMultipartClientPoseStore.snapshot(copy);
        assertNotNull(poses);
        for (GeoEntityPart<?> part : dragon.getMultipartParts()) {
            GeoTrackedBonePose sent = part.getTrackedPose();
            GeoTrackedBonePose got = poses.getCurrentPoseOrNull(part.getTrackedBoneName());
            double threshold = dragon.getMultipartSyncPositionThreshold();
            // Each client pose may differ from the server pose by up to the sync threshold in
            // distance; comparing squares adds 1e-6 for rounding.
            assertTrue(sent.squaredDistanceTo(got) <= threshold * threshold + 1e-6, part.getTrackedBoneName() + " within the sync threshold");
        }
    }

    @Test
    void tridentsFlyPlantAndBecomeTargetsForOtherTridents() {
        TridentProjectileExample planted = throwTrident(new Vec3(0.5, 0.0, 16.0), new Vec3(0.5, 0.0, 18.0));
        assertTrue(planted.isPlanted());
        assertTrue(planted.hasMultipartCollisions());
        GeoMultipartPartState shaftState = GeoMultipartCollisionView.statesOf(planted).get(0);
        AABB shaft = shaftState.enclosingBox();
        // Thrown from 4 blocks before the shaft toward a point 1.53 above its centre, this trident
        // must end beyond the shaft's +z side.
        TridentProjectileExample over = throwTrident(new Vec3(shaft.getCenter().x, 0.0, shaft.getCenter().z - 4.0), new Vec3(shaft.getCenter().x, 1.53, shaft.getCenter().z));
        assertTrue(over.getZ() > shaft.maxZ, "a trident thrown level just over the shaft's top flies on");
        TridentProjectileExample second = throwTrident(new Vec3(shaft.getCenter().x, 0.0, shaft.getCenter().z - 4.0), shaft.getCenter());
        assertTrue(second.isPlanted());
        Vec3 box = second.getBoundingBox().getCenter();
        // The second trident's centre, as a cube of 0.25 half-extent, must clear the shaft yet
        // overlap it once moved 0.06 along z, so it stopped less than 0.06 short.
        assertFalse(shaftState.part().intersectsAabb(shaftState.pose(), box, 0.25, 0.25, 0.25));
        assertTrue(shaftState.part().intersectsAabb(shaftState.pose(), box.add(0.0, 0.0, 0.06), 0.25, 0.25, 0.25), "stuck against the first trident's shaft, 0.05 back");
        assertFalse(planted.isRemoved());
        // The second trident's roll at partial tick 0 must not be a whole number of turns.
        assertNotEquals(0, second.getFlightRoll(0.0F) % 360.0F, 1e-3);
    }

    /**
     * Charges a fresh trident for 12 ticks, throws it and lets it fly for 20 ticks before
     * returning it.
     */
    private static TridentProjectileExample throwTrident(Vec3 from, Vec3 target) {
        GAME.player.setPos(from);
        TestGame.lookAt(GAME.player, target);
        ItemStack stack = new ItemStack(GAME.tridentItem.get());
        GAME.player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, stack);
        GAME.player.startUsingItem(InteractionHand.MAIN_HAND);
        GAME.tick(12);
        // The entity list is copied before the release so the thrown entity is found by
        // difference; the first new entity is cast to the trident type.
        List<Object> before = new ArrayList<>(GAME.level.entities());
        GAME.player.releaseUsingItem();
        TridentProjectileExample trident = (TridentProjectileExample) GAME.level.entities().stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
        // A single throw adds exactly 1 damage to the fresh stack.
        assertEquals(1, stack.getDamageValue(), "a throw wears the trident");
        GAME.tick(20);
        return trident;
    }
}
