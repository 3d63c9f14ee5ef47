package dev.fentanix.chaoslib.common.multipart.interaction;

import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartInteractionType;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartRules;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Routes damage to a multipart entity to the part that was struck (server only): a projectile's part from its hit
 * hint, a melee attack's from the attacker's eye ray. The DAMAGE rule may veto the hit. While the part handles the
 * damage, which usually hurts the owner again, the dispatcher stands aside so that hurt runs as vanilla does.
 */
public final class GeoMultipartDamageDispatcher {
    /**
     * True only while a part's damage handler runs on this thread.
     */
    private static final ThreadLocal<Boolean> DISPATCHING = ThreadLocal.withInitial(() -> false);

    private GeoMultipartDamageDispatcher() {
    }

    /**
     * Hurt hooks check this so the owner's nested hurt runs as vanilla instead of being dispatched
     * again.
     */
    public static boolean isReentrant() {
        return DISPATCHING.get();
    }

    /** The part's result, {@code false} if a rule vetoes the hit, or empty when no part was struck and vanilla runs. */
    public static Optional<Boolean> dispatch(Entity entity, DamageSource source, float amount) {
        // Client-side hurts and entities that are not multipart fall through to vanilla.
        if (!(entity instanceof GeoMultipartEntity multipart) || entity.level().isClientSide()) return Optional.empty();
        Entity attacker = source.getEntity();
        GeoEntityPart<?> part = null;
        if (source.getDirectEntity() instanceof Projectile projectile) {
            // The hint is taken, not read, so it serves one hurt only. A bone that no part tracks
            // means no part was struck.
            part = GeoMultipartProjectileHitHintStore.take(projectile, entity, entity.level().getGameTime())
                    .flatMap(bone -> partOf(multipart, bone)).orElse(null);
        } else {
            GeoMultipartAttackStrength.Attack attack = GeoMultipartAttackStrength.current();
            // The eye ray is used only when this damage comes from the player whose melee attack
            // is in progress.
            if (attack != null && attack.attacker() == attacker) {
                // Parts of other entities on the ray are rejected, so only this entity's parts can
                // take the hit.
                part = GeoMultipartServerHitHelper.findLookedAtPart(attack.attacker(), attack.attacker().entityInteractionRange(),
                        candidate -> candidate.getOwner() == entity && candidate.canBeTargetedBy(attack.attacker())).map(GeoMultipartHitResult::part).orElse(null);
            }
        }
        if (part == null) return Optional.empty();
        // Without an attacker no rule is checked. A veto cancels the hurt rather than falling back
        // to vanilla.
        if (attacker != null && !GeoMultipartRules.allows(GeoMultipartInteractionType.DAMAGE, part, attacker)) return Optional.of(false);
        DISPATCHING.set(true);
        try {
            return Optional.of(multipart.damageMultipartPart(part, source, amount));
        } finally {
            // Cleared in finally so a throwing handler cannot leave later hurts treated as nested.
            DISPATCHING.set(false);
        }
    }

    private static Optional<GeoEntityPart<?>> partOf(GeoMultipartEntity multipart, String boneName) {
        for (GeoEntityPart<?> part : multipart.getMultipartParts()) {
            if (part.getTrackedBoneName().equals(boneName)) return Optional.of(part);
        }
        return Optional.empty();
    }
}
