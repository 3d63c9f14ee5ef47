/*
 * Tests the multipart definition sync, the per-player serving budget, client pose snapshot checks
 * and per-part interaction rules, all against one shared TestGame. Definitions travel as a
 * manifest carrying length, chunk count and hash, followed by chunk packets; the client registers
 * one only when the bytes match. The definition() helper scales the encoded size through its part
 * and box counts, so one helper serves both the small mismatch case and the large budget case. A
 * rule registered in GeoMultipartRules stays active until unregistered, so the rule test removes
 * it in a finally block.
 */
package dev.fentanix.chaoslib.common.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartDefinition;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartInteractionType;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartLocalBox;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartRule;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartRules;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationClientHandler;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartClientPoseStore;
import dev.fentanix.chaoslib.common.client.multipart.GeoMultipartPoseClientHandler;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionClientSync;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionCodec;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionRegistry;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionServerSync;
import dev.fentanix.chaoslib.common.network.GeoClientPacketDispatcher;
import dev.fentanix.chaoslib.common.network.c2s.GeoMultipartDefinitionRequestC2SPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionChunkS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartDefinitionManifestS2CPacket;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartPoseSnapshotS2CPacket;
import dev.fentanix.chaoslib.testing.TestGame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MultipartRulesTest {
    /**
     * Static, so every test in the class shares one game with its player, client, level and
     * registries.
     */
    static final TestGame GAME = new TestGame();

    @Test
    void aDefinitionWhoseDataDoesNotMatchItsHashIsDropped() {
        // The two definitions differ only in boxes per part, 1 against 2, so their encodings and
        // hashes differ while the id stays the same.
        GeoMultipartDefinition announced = definition(ChaosLib.id("rig"), 1, 1);
        GeoMultipartDefinition sent = definition(ChaosLib.id("rig"), 1, 2);
        byte[] announcedHash = GeoMultipartDefinitionCodec.hash(GeoMultipartDefinitionCodec.encode(announced));
        byte[] data = GeoMultipartDefinitionCodec.encode(sent);
        // The manifest states the real length of the sent bytes and one chunk, so only the hash
        // check can reject the payload.
        GeoMultipartDefinitionClientSync.handleManifest(new GeoMultipartDefinitionManifestS2CPacket(announced.id(), 0, data.length, 1, announcedHash));
        GeoMultipartDefinitionClientSync.handleChunk(new GeoMultipartDefinitionChunkS2CPacket(announced.id(), announcedHash, 0, 1, data));
        // The lookup uses the announced hash in compact form; an empty result means the mismatched
        // bytes were never registered under it.
        assertTrue(GeoMultipartDefinitionRegistry.getClient(announced.id(), GeoMultipartDefinitionCodec.compactHash(announcedHash)).isEmpty());
    }

    @Test
    void eachPlayerIsServedAtMostOneMebibyteOfDefinitionsPerWindowAndEachOnce() {
        List<GeoMultipartDefinitionChunkS2CPacket> chunks = new ArrayList<>();
        // Chunk packets go into the local list instead of the client sync handler, so the test
        // counts what the server sends; manifests, poses and animations still go to their usual
        // handlers.
        GeoClientPacketDispatcher.bind(GeoMultipartDefinitionClientSync::handleManifest, chunks::add, GeoMultipartPoseClientHandler::handle,
                GeoAnimationClientHandler::handle);
        List<GeoMultipartDefinitionRegistry.Entry> entries = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Each definition has 256 parts of 16 boxes, large enough that the first assertion
            // below finds it split into more than one chunk.
            entries.add(GeoMultipartDefinitionRegistry.registerServer(definition(ChaosLib.id("big_rig_" + i), 256, 16)));
        }
        int size = entries.get(0).encodedLength();
        // Whole definitions that fit in one mebibyte; for example a size of 300,000 bytes gives
        // 1,048,576 / 300,000 = 3, so entries 0 to 2 would be served in full and entries 3 to 6
        // would get nothing.
        int perWindow = (int) (1024L * 1024L / size);
        List<Integer> served = new ArrayList<>();
        for (GeoMultipartDefinitionRegistry.Entry entry : entries) {
            chunks.clear();
            request(entry);
            served.add(chunks.size());
        }
        int chunksEach = served.get(0);
        assertTrue(chunksEach > 1);
        for (int i = 0; i < entries.size(); i++) {
            // Each entry before perWindow gets the full chunk count and each later one gets zero,
            // because the window's budget is spent.
            assertEquals(i < perWindow ? chunksEach : 0, served.get(i), "definition " + i + " of " + size + " bytes");
        }
        chunks.clear();
        request(entries.get(0));
        assertEquals(0, chunks.size(), "a definition is served once per window");
        // After 200 ticks the next request is expected to fall in a new window, with both the
        // budget and the served-once record reset.
        GAME.tick(200);
        chunks.clear();
        request(entries.get(0));
        assertEquals(chunksEach, chunks.size(), "served again in the next window");
    }

    /**
     * Sends the request as the test player straight into the server handler, then drains client
     * tasks so the chunks addressed to the client reach the bound list before anyone counts them.
     */
    private static void request(GeoMultipartDefinitionRegistry.Entry entry) {
        GeoMultipartDefinitionServerSync.handleRequest(new GeoMultipartDefinitionRequestC2SPacket(entry.definition().id(), entry.hash()), GAME.player);
        GAME.client.runAllTasks();
    }

    @Test
    void aSnapshotForAnotherRigIsNotApplied() {
        DragonMobExample dragon = GAME.spawn(GAME.dragonType.get().create(GAME.level), 12.0, 0.0, 12.0);
        DragonMobExample copy = GAME.mirror(GAME.dragonType.get(), dragon);
        long rig = copy.getMultipartPartManager().getRigHash();
        List<GeoMultipartPoseSnapshotS2CPacket.Entry> pose = List.of(new GeoMultipartPoseSnapshotS2CPacket.Entry(0, GeoTrackedBonePose.atPosition(new Vec3(12.0, 1.0, 12.0))));
        // The rig hash is off by one, so the snapshot must be refused even though its part count
        // of 15 fits.
        GeoMultipartPoseClientHandler.handle(new GeoMultipartPoseSnapshotS2CPacket(copy.getId(), rig + 1, 15, 5L, true, false, pose));
        assertNull(GeoMultipartClientPoseStore.snapshot(copy));
        GeoMultipartPoseClientHandler.handle(new GeoMultipartPoseSnapshotS2CPacket(copy.getId(), rig, 14, 5L, true, false, pose));
        assertNull(GeoMultipartClientPoseStore.snapshot(copy), "a part count that does not fit the rig is dropped too");
        // Only a snapshot with the copy's rig hash and a part count of 15 is stored; it then
        // reports x 12.0 for the body bone.
        GeoMultipartPoseClientHandler.handle(new GeoMultipartPoseSnapshotS2CPacket(copy.getId(), rig, 15, 5L, true, false, pose));
        assertEquals(12.0, GeoMultipartClientPoseStore.snapshot(copy).getCurrentPoseOrNull(DragonMobExample.BONE_BODY).x());
    }

    @Test
    void rulesVetoDamageAndCollisionPerPart() {
        DragonMobExample dragon = GAME.spawn(GAME.dragonType.get().create(GAME.level), -12.0, 0.0, 12.0);
        dragon.setNoAi(true);
        // One tick lets the server compute part poses, which the test reads below for the head and
        // body boxes.
        GAME.tick(1);
        // The rule returns false to veto: damage to the head and collision with the body are
        // refused, and any other type or part is allowed.
        GeoMultipartRule rule = (type, part, other) -> !(type == GeoMultipartInteractionType.DAMAGE && part.getTrackedBoneName().equals(DragonMobExample.BONE_HEAD))
                && !(type == GeoMultipartInteractionType.COLLISION && part.getTrackedBoneName().equals(DragonMobExample.BONE_BODY));
        GeoMultipartRules.register(rule);
        // The finally block removes the rule even when an assertion fails, so it cannot affect
        // later tests on the shared game.
        try {
            Vec3 head = TestGame.partState(dragon, DragonMobExample.BONE_HEAD).enclosingBox().getCenter();
            // The player stands 2.2 blocks past the head centre along z and looks at it, so the
            // attack's aim falls on the head.
            GAME.player.setPos(head.x, 0.0, head.z + 2.2);
            TestGame.lookAt(GAME.player, head);
            GAME.player.attack(dragon);
            assertEquals(dragon.getMaxHealth(), dragon.getHealth(), "the head may not be damaged");

            AABB body = TestGame.partState(dragon, DragonMobExample.BONE_BODY).enclosingBox();
            TestGame.Walker walker = GAME.walkerAt(body.maxX + 1.0, body.minY + 0.05, body.minZ + 0.35);
            walker.move(MoverType.SELF, new Vec3(-1.5, 0.0, 0.0));
            // With collision vetoed the whole move goes through: maxX + 1.0 - 1.5 = maxX - 0.5,
            // inside the body's box.
            assertEquals(body.maxX - 0.5, walker.getX(), 1e-6, "the body does not collide");
        } finally {
            GeoMultipartRules.unregister(rule);
        }
        assertFalse(dragon.isRemoved());
    }

    /**
     * Builds parts times boxesEach boxes; each box is offset by b * 0.1 along x and p * 0.1 along
     * y, so no two boxes in a part coincide.
     */
    private static GeoMultipartDefinition definition(ResourceLocation id, int parts, int boxesEach) {
        List<GeoMultipartDefinition.Part> list = new ArrayList<>();
        for (int p = 0; p < parts; p++) {
            List<GeoMultipartLocalBox> boxes = new ArrayList<>();
            for (int b = 0; b < boxesEach; b++) {
                boxes.add(new GeoMultipartLocalBox(0.5F, 0.5F, 0.5F, b * 0.1F, p * 0.1F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
            }
            list.add(new GeoMultipartDefinition.Part("bone_" + p, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, boxes));
        }
        return new GeoMultipartDefinition(id, 0, list);
    }
}
