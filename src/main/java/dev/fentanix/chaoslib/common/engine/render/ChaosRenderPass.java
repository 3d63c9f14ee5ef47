/*
 * Describes one named render pass: a material chosen per state and a predicate deciding whether
 * the pass runs; the fixed-material constructor and always() wrap a constant material in a
 * selector that ignores the state.
 */
package dev.fentanix.chaoslib.common.engine.render;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/** A named render pass with a state-dependent material and an enable predicate. */
public final class ChaosRenderPass<S> {
    private final String name;
    private final Function<S, ChaosMaterial> material;
    private final Predicate<S> enabled;

    public ChaosRenderPass(String name, ChaosMaterial material, Predicate<S> enabled) {
        this(name, ignored -> material, enabled);
        // The check must follow this(...), which has to come first; the wrapping lambda is
        // non-null either way, so without it a null material would only fail later.
        Objects.requireNonNull(material, "material");
    }

    public ChaosRenderPass(String name, Function<S, ChaosMaterial> material, Predicate<S> enabled) {
        this.name = Objects.requireNonNull(name, "name");
        this.material = Objects.requireNonNull(material, "material");
        this.enabled = Objects.requireNonNull(enabled, "enabled");
    }

    public String name() {
        return name;
    }

    public ChaosMaterial material(S state) {
        // Selector results are checked on every call, so a selector returning null fails here with
        // a message.
        return Objects.requireNonNull(material.apply(state), "material selector returned null");
    }

    public Predicate<S> enabled() {
        return enabled;
    }

    public static <S> ChaosRenderPass<S> always(String name, ChaosMaterial material) {
        return new ChaosRenderPass<>(name, material, ignored -> true);
    }

    public static <S> ChaosRenderPass<S> dynamic(
            String name,
            Function<S, ChaosMaterial> material,
            Predicate<S> enabled
    ) {
        return new ChaosRenderPass<>(name, material, enabled);
    }
}
