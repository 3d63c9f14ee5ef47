/*
 * Holds one retained renderer per entity type, keyed by type identity, which the retained entity
 * manager looks up on each tick. Registration rejects null arguments and a second renderer for a
 * type that already has one.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Static registry of retained renderers, keyed by entity type. Each type can be registered once.
 */
@ClientOnly
public final class ChaosRetainedEntityRenderers {
    private static final Map<EntityType<?>, ChaosRetainedRenderer<?, ?>> RENDERERS =
            new IdentityHashMap<>();

    private ChaosRetainedEntityRenderers() {
    }

    public static <E extends Entity, S> void register(
            EntityType<E> type,
            ChaosRetainedRenderer<E, S> renderer
    ) {
        // definition() is called up front, so a renderer whose definition throws fails here rather
        // than while entities tick.
        Objects.requireNonNull(renderer, "renderer").definition();
        // putIfAbsent keeps the first renderer; a duplicate throws instead of replacing it.
        if (RENDERERS.putIfAbsent(Objects.requireNonNull(type, "type"), renderer) != null) {
            throw new IllegalStateException("Population renderer already registered for " + type);
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    static <E extends Entity, S> ChaosRetainedRenderer<E, S> resolve(EntityType<?> type) {
        // The cast is unchecked, so the caller chooses the type arguments; it returns null for
        // types that were never registered.
        return (ChaosRetainedRenderer<E, S>) RENDERERS.get(type);
    }
}
