package dev.fentanix.chaoslib.common.engine.block;

import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Type-keyed registry for retained block-entity renderers.
 *
 * <p>Each block-entity type may have at most one renderer; registering a second one for the same
 * type throws.
 */
@ClientOnly
public final class ChaosRetainedBlockEntityRenderers {
    /**
     * Keyed by the identity of the type instance, not by equals.
     */
    private static final Map<BlockEntityType<?>, ChaosRetainedRenderer<?, ?>> RENDERERS = new IdentityHashMap<>();

    private ChaosRetainedBlockEntityRenderers() {
    }

    public static <B extends BlockEntity, S> void register(BlockEntityType<B> type, ChaosRetainedRenderer<B, S> renderer) {
        // definition() is called only for its side effect. A renderer whose definition throws
        // fails here at registration rather than at its first refresh.
        Objects.requireNonNull(renderer, "renderer").definition();
        // putIfAbsent keeps the first renderer, so a second registration throws and leaves the
        // first in place.
        if (RENDERERS.putIfAbsent(Objects.requireNonNull(type, "type"), renderer) != null) {
            throw new IllegalStateException("Population renderer already registered for " + type);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    static <B extends BlockEntity, S> ChaosRetainedRenderer<B, S> resolve(BlockEntityType<?> type) {
        // register() stores the renderer under the type its generic parameter ties it to.
        return (ChaosRetainedRenderer<B, S>) RENDERERS.get(type);
    }
}
