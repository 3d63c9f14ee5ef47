// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. A cell is open unless a block fills
// it; ChaosLib's mixin is applied as it would be: cells a multipart part occupies are blocked.
package net.minecraft.world.level.pathfinder;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartNavigationHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/** Judges path cells for flying mobs. */
public class FlyNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // Any non-air block is BLOCKED, unlike Minecraft.
        PathType type = context.level().getBlockState(new BlockPos(x, y, z)).isAir() ? PathType.OPEN : PathType.BLOCKED;
        return GeoMultipartNavigationHooks.isPathBlocked(mob, x, y, z) ? PathType.BLOCKED : type;
    }
}
