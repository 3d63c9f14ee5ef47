package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.cache.ChaosLibCacheRegistry;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Base of retained renderers; the definition is created lazily from {@link #define()}. */
public abstract class ChaosRetainedRenderer<E, S> {
    private ChaosRetainedDefinition<E, S> definition;

    /** Called once, on first use of {@link #definition()}. */
    protected abstract ChaosRetainedDefinition<E, S> define();

    /** Looks up a named bone in the cached model selected for the given state. */
    protected final Optional<GeoBone> getRestBone(S state, String boneName) {
        // This goes through definition(), so it may run define(). The model is chosen separately
        // for each state.
        return ChaosLibCacheRegistry.getInstance().modelCache()
                .get(definition().modelResource().apply(state))
                .getBone(boneName);
    }

    public final ChaosRetainedDefinition<E, S> definition() {
        ChaosRetainedDefinition<E, S> existing = definition;
        // A null result from define() is never stored. Each later call runs define() again and
        // throws again.
        if (existing == null) {
            existing = define();
            if (existing == null) throw new IllegalStateException(getClass().getName() + ".define() returned null");
            definition = existing;
        }
        return existing;
    }
}
