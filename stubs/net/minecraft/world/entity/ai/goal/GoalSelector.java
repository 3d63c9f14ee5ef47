// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Runs a mob's goals: each tick, running goals that can no longer continue stop, then goals that can start do so by
 * priority (lower first) unless a running goal holds one of their flags, and every running goal ticks.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    public void tick() {
        for (Entry entry : goals) {
            if (entry.running && !entry.goal.canContinueToUse()) {
                entry.running = false;
                entry.goal.stop();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        for (Entry entry : goals) {
            if (entry.running) taken.addAll(entry.goal.getFlags());
        }
        for (Entry entry : goals) {
            if (!entry.running && disjoint(taken, entry.goal.getFlags()) && entry.goal.canUse()) {
                entry.running = true;
                taken.addAll(entry.goal.getFlags());
                entry.goal.start();
            }
        }
        for (Entry entry : goals) {
            if (entry.running) entry.goal.tick();
        }
    }

    private static boolean disjoint(EnumSet<Goal.Flag> a, EnumSet<Goal.Flag> b) {
        for (Goal.Flag flag : b) {
            if (a.contains(flag)) return false;
        }
        return true;
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
