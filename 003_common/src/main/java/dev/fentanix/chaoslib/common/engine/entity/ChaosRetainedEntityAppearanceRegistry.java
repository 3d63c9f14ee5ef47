/*
 * Turns an entity into the appearances of its enabled render passes. It finds the retained
 * renderer registered for the entity's m_6095_ value and applies that definition's state function
 * to the entity. It then keeps one appearance for each pass whose enabled predicate accepts the
 * resulting state. An entity with no registered renderer yields an empty list.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

@ClientOnly
public final class ChaosRetainedEntityAppearanceRegistry {
    private ChaosRetainedEntityAppearanceRegistry() {
    }

    /**
     * Takes the first enabled pass in declaration order, and returns null when there is no
     * renderer or no pass is enabled.
     */
    public static @Nullable ChaosRetainedEntityAppearance resolve(Entity entity) {
        final List<ChaosRetainedEntityAppearance> appearances = resolveAll(entity);
        return appearances.isEmpty() ? null : appearances.get(0);
    }

    public static List<ChaosRetainedEntityAppearance> resolveAll(Entity entity) {
        final ChaosRetainedRenderer<Entity, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.m_6095_());
        if (renderer == null) return List.of();
        final ChaosRetainedDefinition<Entity, Object> definition = renderer.definition();
        // The runtime state is computed once and shared by every pass test and appearance call.
        return resolveAll(definition, definition.state().apply(entity));
    }

    static List<ChaosRetainedEntityAppearance> resolveAll(
            ChaosRetainedDefinition<Entity, Object> definition, Object runtimeState) {
        final ArrayList<ChaosRetainedEntityAppearance> appearances =
                new ArrayList<>(definition.passes().size());
        for (final ChaosRenderPass<Object> pass : definition.passes()) {
            if (pass.enabled().test(runtimeState)) appearances.add(definition.appearance(runtimeState, pass));
        }
        // Returns an unmodifiable copy, and List.copyOf throws NullPointerException if an
        // appearance is null.
        return List.copyOf(appearances);
    }
}
