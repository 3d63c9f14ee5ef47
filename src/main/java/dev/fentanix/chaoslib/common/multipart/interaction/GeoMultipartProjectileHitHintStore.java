package dev.fentanix.chaoslib.common.multipart.interaction;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Remembers, for a moment, which part a projectile's flight struck, so that the hurt it causes in the same or next
 * tick goes to that part.
 */
public final class GeoMultipartProjectileHitHintStore {
    private static final long MAX_AGE_TICKS = 1L;
    /**
     * Weak keys, so a hint whose projectile is gone and was never taken does not keep the
     * projectile alive.
     */
    private static final Map<Entity, Hint> HINTS = Collections.synchronizedMap(new WeakHashMap<>());

    private GeoMultipartProjectileHitHintStore() {
    }

    private record Hint(Entity owner, String boneName, long gameTime) {
    }

    public static void put(Projectile projectile, Entity owner, String boneName, long gameTime) {
        HINTS.put(projectile, new Hint(owner, boneName, gameTime));
    }

    /** The bone {@code projectile} struck on {@code owner} within the last tick; the hint is used up. */
    public static Optional<String> take(Entity projectile, Entity owner, long gameTime) {
        // Removed before any check, so a hint is used at most once, and a stale or mismatched hint
        // is discarded too.
        Hint hint = HINTS.remove(projectile);
        // Owner is compared by identity. Example: a hint put at tick 100 is returned when taken at
        // 100 or 101, and empty at 102.
        return hint != null && hint.owner() == owner && gameTime - hint.gameTime() <= MAX_AGE_TICKS
                ? Optional.of(hint.boneName()) : Optional.empty();
    }
}
