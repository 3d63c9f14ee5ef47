/*
 * Adjusts the path type that both the walking and the flying node evaluators compute for a mob at
 * a cell. After vanilla decides, GeoMultipartNavigationHooks.isPathBlocked is asked with the mob
 * and the cell coordinates, and a true answer turns the type into BLOCKED.
 */
package dev.fentanix.chaoslib.common.mixin.multipart.server;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartNavigationHooks;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes path cells occupied by a multipart part blocked, so mobs path around the parts.
 */
@Mixin({WalkNodeEvaluator.class, FlyNodeEvaluator.class})
abstract class NodeEvaluatorMixin {
    @Inject(method = "getPathTypeOfMob", at = @At("RETURN"), cancellable = true)
    private void chaoslib$blockParts(PathfindingContext context, int x, int y, int z, Mob mob, CallbackInfoReturnable<PathType> cir) {
        // A false answer keeps vanilla's type, so this hook can only close cells, never open a
        // cell vanilla blocked.
        if (GeoMultipartNavigationHooks.isPathBlocked(mob, x, y, z)) {
            cir.setReturnValue(PathType.BLOCKED);
        }
    }
}
