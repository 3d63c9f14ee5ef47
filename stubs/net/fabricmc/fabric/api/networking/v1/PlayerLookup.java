// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** The players whose clients track the entity: the other players of its level within its type's tracking range. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> tracking = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) {
            throw new IllegalArgumentException("Only supported on server worlds!");
        }
        double range = entity.getType().clientTrackingRange() * 16.0;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            if (player != entity && dx * dx + dz * dz <= range * range) {
                tracking.add(player);
            }
        }
        return tracking;
    }
}
