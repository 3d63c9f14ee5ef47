package dev.fentanix.chaoslib.common.engine.entity;

import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Resolves one population entity's declared *render passes*. Each enabled pass becomes its own
 *  fixed-state appearance (distinct model / animation / clip / texture / tint), derived by running
 *  the definition's typed lambdas against the entity's derived state. */
@ClientOnly
public final class ChaosRetainedEntityAppearanceRegistry {
    /**
     * Static-only holder; never instantiated.
     */
    private ChaosRetainedEntityAppearanceRegistry() {}

    /** The first enabled pass's appearance, or {@code null} when no population renderer/passes are
     *  registered. */
    @Nullable
    public static ChaosRetainedEntityAppearance resolve(Entity entity) {
        List<ChaosRetainedEntityAppearance> appearances = resolveAll(entity);
        // Disabled passes are skipped, so the first element is the first enabled pass in
        // declaration order, not necessarily the first declared.
        return appearances.isEmpty() ? null : appearances.get(0);
    }

    /** Every enabled pass's derived appearance, in pass-declaration order. Empty when the type has no
     *  population renderer or all passes are disabled. */
    public static List<ChaosRetainedEntityAppearance> resolveAll(Entity entity) {
        ChaosRetainedRenderer<Entity, Object> renderer = ChaosRetainedEntityRenderers.resolve(entity.getType());
        if (renderer == null) {
            // Types without a population renderer yield an empty list, never null.
            return List.of();
        }
        ChaosRetainedDefinition<Entity, Object> definition = renderer.definition();
        // State is derived once per call and shared by every pass's enabled test and appearance.
        return resolveAll(definition, definition.state().apply(entity));
    }

    /** Projects every enabled {@link ChaosRenderPass} of the definition for the given state. */
    static List<ChaosRetainedEntityAppearance> resolveAll(
            ChaosRetainedDefinition<Entity, Object> definition, Object state) {
        // Sized for the case where every pass is enabled.
        ArrayList<ChaosRetainedEntityAppearance> appearances = new ArrayList<>(definition.passes().size());
        for (ChaosRenderPass<Object> pass : definition.passes()) {
            if (pass.enabled().test(state)) {
                appearances.add(definition.appearance(state, pass));
            }
        }
        // Callers get an unmodifiable list. List.copyOf rejects null elements, so an appearance
        // returning null throws here.
        return List.copyOf(appearances);
    }
}
