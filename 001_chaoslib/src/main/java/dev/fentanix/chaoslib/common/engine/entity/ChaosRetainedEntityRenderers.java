/*
 * Holds one ChaosRetainedRenderer per entity type, matched by type identity. register rejects null
 * arguments and a second renderer for the same type. It also calls definition() once, so a
 * definition that throws does so at registration rather than later. resolve is package-private and
 * unchecked, so callers get back whatever generic types they ask for.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1297;
import net.minecraft.class_1299;

import org.jetbrains.annotations.Nullable;

/**
 * View/request registry for population render entities.
 */
@ClientOnly
public final class ChaosRetainedEntityRenderers {

    private static final Map<class_1299<?>, ChaosRetainedRenderer<?, ?>> RENDERERS =
        new IdentityHashMap<>();

    private ChaosRetainedEntityRenderers() {}

    public static <E extends class_1297, S> void register(
        class_1299<E> type,
        ChaosRetainedRenderer<E, S> renderer
    ) {
        Objects.requireNonNull(renderer, "renderer").definition();
        // putIfAbsent keeps the first renderer; a duplicate throws and leaves the map unchanged.
        if (RENDERERS.putIfAbsent(Objects.requireNonNull(type, "type"), renderer) != null) {
            throw new IllegalStateException("Population renderer already registered for " + type);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    static <E extends class_1297, S> ChaosRetainedRenderer<E, S> resolve(class_1299<?> type) {
        // Null for types that were never registered.
        return (ChaosRetainedRenderer<E, S>) RENDERERS.get(type);
    }
}
