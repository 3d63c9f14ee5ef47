package dev.fentanix.chaoslib.common.api.animatable;

import dev.fentanix.chaoslib.common.animatable.cache.AnimatableInstanceCache;
import dev.fentanix.chaoslib.common.api.animation.AnimatableManager;

/**
 * An object animated by Geo animation controllers: it registers its controllers, owns their per-side managers through
 * its instance cache, and supplies the tick the animation clock reads.
 */
public interface GeoAnimatable {
    /** Adds this animatable's controllers; called once for each {@link dev.fentanix.chaoslib.common.animatable.cache.AnimationRuntimeSide}. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    /**
     * The per-side managers live in this cache, so returning a new cache on each call would also
     * give new managers each call.
     */
    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock in ticks, without the partial tick. */
    double getTick();
}
