package dev.fentanix.chaoslib.common.client.multipart;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartDefinition;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.multipart.registry.GeoMultipartDefinitionRegistry;
import dev.fentanix.chaoslib.common.multipart.runtime.GeoMultipartPartManager;
import dev.fentanix.chaoslib.common.network.s2c.GeoMultipartPoseSnapshotS2CPacket;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Applies the server's pose snapshots to the client pose store. The snapshot's rig hash names the definition that maps
 * its part indices to bones: the entity's own when they agree, else one received from the server; until that arrives
 * the snapshot waits. A snapshot whose part count does not match the definition is dropped. Runs on the client thread.
 */
@ClientOnly
public final class GeoMultipartPoseClientHandler {
    private GeoMultipartPoseClientHandler() {
    }

    public static void handle(GeoMultipartPoseSnapshotS2CPacket packet) {
        Minecraft client = Minecraft.getInstance();
        // No level, an unknown id or a non-multipart entity drops the packet.
        Entity entity = client.level == null ? null : client.level.getEntity(packet.entityId());
        if (!(entity instanceof GeoMultipartEntity multipart)) return;
        GeoMultipartPartManager<?> manager = multipart.getMultipartPartManager();
        // The entity's own definition when its rig hash matches, else one the server sent for the
        // same id and hash.
        GeoMultipartDefinition definition = manager.getRigHash() == packet.rigHash() ? manager.getDefinition()
                : GeoMultipartDefinitionRegistry.getClient(manager.getDefinition().id(), packet.rigHash())
                        .map(GeoMultipartDefinitionRegistry.Entry::definition).orElse(null);
        if (definition == null) {
            // The lookup is redone when the definition arrives; if it is still absent then, the
            // snapshot is dropped.
            GeoMultipartClientPoseStore.defer(entity, new GeoMultipartClientPoseStore.PendingSnapshot(manager.getDefinition().id(), packet.rigHash(),
                    () -> GeoMultipartDefinitionRegistry.getClient(manager.getDefinition().id(), packet.rigHash())
                            .ifPresent(entry -> apply(entity, entry.definition(), packet))));
            return;
        }
        apply(entity, definition, packet);
    }

    private static void apply(Entity entity, GeoMultipartDefinition definition, GeoMultipartPoseSnapshotS2CPacket packet) {
        // Part indices only map to bones when the counts agree.
        if (packet.partCount() != definition.parts().size()) return;
        Map<String, GeoTrackedBonePose> poses = new HashMap<>();
        for (GeoMultipartPoseSnapshotS2CPacket.Entry entry : packet.entries()) {
            // One out-of-range index drops the whole packet before anything is stored; for a
            // repeated index the last entry wins.
            if (entry.partId() < 0 || entry.partId() >= definition.parts().size()) return;
            poses.put(definition.parts().get(entry.partId()).boneName(), entry.pose());
        }
        GeoMultipartClientPoseStore.updateAuthoritative(entity, poses, packet.full(), packet.stopped());
    }
}
