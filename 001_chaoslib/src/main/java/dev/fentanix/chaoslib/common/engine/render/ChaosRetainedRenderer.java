package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.cache.ChaosLibCacheRegistry;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;

import java.util.Optional;

/**
 * Shared population contract free of entity and block-entity types; the definition is built
 * lazily on first use.
 */
public abstract class ChaosRetainedRenderer<E, S> {
    /**
     * Null until the first definition() call, then cached for the renderer's lifetime.
     */
    private ChaosRetainedDefinition<E, S> definition;

    protected abstract ChaosRetainedDefinition<E, S> define();

    /** Looks up a bone of the state's model from the shared model cache. */
    protected final Optional<GeoBone> getRestBone(S state, String boneName) {
        // The model comes from the definition's selector, so state-dependent models look up bones
        // in their own model.
        return ChaosLibCacheRegistry.getInstance().modelCache().get(definition().modelResource().apply(state)).getBone(boneName);
    }

    public final ChaosRetainedDefinition<E, S> definition() {
        ChaosRetainedDefinition<E, S> existing = definition;
        if (existing == null) {
            existing = define();
            // A null result fails here, naming the subclass, instead of surfacing later as an
            // unexplained null.
            if (existing == null) throw new IllegalStateException(getClass().getName() + ".define() returned null");
            definition = existing;
        }
        return existing;
    }
}
