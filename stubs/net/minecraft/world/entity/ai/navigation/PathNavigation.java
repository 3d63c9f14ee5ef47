// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Leads a mob to a target through its move control. This stand-in's path is the straight line there, refused when a
 * cell on it is blocked to the mob.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected final WalkNodeEvaluator nodeEvaluator;
    @Nullable
    private Vec3 target;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.nodeEvaluator = createNodeEvaluator();
    }

    protected WalkNodeEvaluator createNodeEvaluator() {
        return new WalkNodeEvaluator();
    }

    /** Starts toward the point; false (and no path) when a cell on the straight line is blocked. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        Vec3 to = new Vec3(x, y, z);
        Vec3 from = mob.position();
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to)));
        PathfindingContext context = new PathfindingContext(level);
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.lerp(to, i / (double) steps);
            if (nodeEvaluator.getPathTypeOfMob(context, Mth.floor(point.x), Mth.floor(point.y), Mth.floor(point.z), mob) == PathType.BLOCKED) {
                stop();
                return false;
            }
        }
        this.target = to;
        this.speedModifier = speedModifier;
        return true;
    }

    public void tick() {
        if (target == null) return;
        if (mob.position().subtract(target).horizontalDistanceSqr() < mob.getBbWidth() * mob.getBbWidth()) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }

    public boolean isDone() {
        return target == null;
    }

    public void stop() {
        target = null;
    }
}
