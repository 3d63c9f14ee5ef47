package dev.fentanix.chaoslib.common.multipart.interaction;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Marks a melee attack in progress on this thread: the attacking player and how charged the attack was before the
 * attack reset the charge. The damage dispatcher reads it to send the hurt to the part the player looks at.
 */
public final class GeoMultipartAttackStrength {
    private static final ThreadLocal<Attack> CURRENT = new ThreadLocal<>();

    private GeoMultipartAttackStrength() {
    }

    public record Attack(Player attacker, float strength) {
    }

    public static void begin(Player player) {
        // Must run before the attack resets the charge; a later call would record the reset value.
        CURRENT.set(new Attack(player, player.getAttackStrengthScale(0.5F)));
    }

    /**
     * Every begin needs a matching end, or a stale attack stays on this thread and steers later
     * hurts.
     */
    public static void end() {
        CURRENT.remove();
    }

    /** The attack in progress, or null. */
    @Nullable
    public static Attack current() {
        return CURRENT.get();
    }
}
