package dev.fentanix.chaoslib.common.multipart.interaction;

import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartInteractionType;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartRules;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Routes a player's use of a multipart entity to the part in the player's view: the INTERACTION rule may veto it,
 * otherwise the owner's per-part callback answers. Empty (no part, or the callback declines) lets the entity's own
 * interaction run.
 */
public final class GeoMultipartUseDispatcher {
    /**
     * Per-thread flag that is true only while a part callback runs, so code reached from it can
     * tell through isReentrant.
     */
    private static final ThreadLocal<Boolean> DISPATCHING = ThreadLocal.withInitial(() -> false);

    private GeoMultipartUseDispatcher() {
    }

    public static boolean isReentrant() {
        return DISPATCHING.get();
    }

    public static <T extends Entity & GeoMultipartEntity> Optional<InteractionResult> dispatch(T entity, Player player, InteractionHand hand) {
        return dispatch(entity, player, hand, null);
    }

    public static <T extends Entity & GeoMultipartEntity> Optional<InteractionResult> dispatch(T entity, Player player, InteractionHand hand, @Nullable Vec3 hitPos) {
        Optional<GeoMultipartHitResult> hit = GeoMultipartServerHitHelper.findLookedAtPart(player, player.entityInteractionRange(),
                part -> part.getOwner() == entity);
        if (hit.isEmpty()) return Optional.empty();
        // A veto is a present PASS result, not the empty result that hands over to the entity's
        // own interaction.
        if (!GeoMultipartRules.allows(GeoMultipartInteractionType.INTERACTION, hit.get().part(), player)) return Optional.of(InteractionResult.PASS);
        DISPATCHING.set(true);
        try {
            // A hit position given by the caller is used instead of the point the eye ray found.
            return entity.interactWithMultipartPart(hit.get().part(), player, hand, hitPos != null ? hitPos : hit.get().hitPos());
        } finally {
            // Reset in finally, so a throwing callback does not leave the flag set.
            DISPATCHING.set(false);
        }
    }
}
