/*
 * Keeps one lazily built animation manager per runtime side for a single animatable, so each side
 * has its own controller state. A manager is created on the first request for its side and reused
 * after that.
 */
package dev.fentanix.chaoslib.common.animatable.cache;

import dev.fentanix.chaoslib.common.api.animatable.GeoAnimatable;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;

import java.util.EnumMap;
import java.util.Map;

public final class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private final Map<AnimationRuntimeSide, AnimatableManager<?>> managers = new EnumMap<>(AnimationRuntimeSide.class);

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public GeoAnimatable getAnimatable() {
        return this.animatable;
    }

    public <T extends GeoAnimatable> AnimatableManager<T> getManager() {
        return getManager(AnimationRuntimeSide.CLIENT_VISUAL);
    }

    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManager(AnimationRuntimeSide side) {
        // Fast path: a manager that already exists is returned without taking the lock.
        final AnimatableManager<?> manager = this.managers.get(side);
        if (manager != null) {
            return (AnimatableManager<T>)manager;
        }

        // Creation happens under the instance lock, and computeIfAbsent returns any manager
        // another caller has just stored, so competing first requests for a side end up with one
        // manager.
        synchronized (this) {
            return (AnimatableManager<T>)this.managers.computeIfAbsent(side, ignored -> AnimatableManager.create(this.animatable));
        }
    }
}
