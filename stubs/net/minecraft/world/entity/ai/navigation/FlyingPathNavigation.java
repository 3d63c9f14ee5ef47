// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class FlyingPathNavigation extends PathNavigation {
    private boolean canFloat;

    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected WalkNodeEvaluator createNodeEvaluator() {
        return new FlyNodeEvaluator();
    }

    /**
     * The flag is only stored here, unlike Minecraft, which passes it to the node evaluator.
     */
    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
