/*
 * Turns an entity into the list of appearances its renderer's definition yields. The entity's type
 * selects a renderer, and the definition maps the entity to a state object. Each render pass whose
 * enabled predicate accepts that state contributes one appearance. resolve takes the first of
 * these; the manager calls the package-private overload with a state it already computed, so the
 * state is derived only once per tick.
 */
package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves population entity state to model, texture, and animation inputs.
 */
@ClientOnly
public final class ChaosRetainedEntityAppearanceRegistry {

    private ChaosRetainedEntityAppearanceRegistry() {}

    /**
     * Null when the type has no renderer or no pass is enabled; otherwise the first enabled pass's
     * appearance, the one the manager treats as primary.
     */
    @Nullable
    public static ChaosRetainedEntityAppearance resolve(class_1297 entity) {
        List<ChaosRetainedEntityAppearance> appearances = resolveAll(entity);
        return appearances.isEmpty() ? null : appearances.get(0);
    }

    /**
     * Returns an empty list for types with no registered renderer.
     */
    public static List<ChaosRetainedEntityAppearance> resolveAll(class_1297 entity) {
        ChaosRetainedRenderer<class_1297, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.method_5864());
        if (renderer == null) {
            return List.of();
        }

        ChaosRetainedDefinition<class_1297, Object> definition = renderer.definition();
        return resolveAll(definition, definition.state().apply(entity));
    }

    static List<ChaosRetainedEntityAppearance> resolveAll(
        ChaosRetainedDefinition<class_1297, Object> definition,
        Object state
    ) {
        // Passes are visited in definition order, so list positions follow pass order and disabled
        // passes leave no gap.
        ArrayList<ChaosRetainedEntityAppearance> appearances = new ArrayList<>(definition.passes().size());
        for (ChaosRenderPass<Object> pass : definition.passes()) {
            if (pass.enabled().test(state)) {
                appearances.add(definition.appearance(state, pass));
            }
        }
        // The returned list is unmodifiable, and List.copyOf throws if any pass yields a null
        // appearance.
        return List.copyOf(appearances);
    }
}
