package dev.fentanix.chaoslib.common.api.animatable;

import dev.fentanix.chaoslib.common.animatable.cache.AnimatableInstanceCache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * A Geo-animated entity. It needs no cache field of its own: the cache lives as long as the entity, and the animation
 * clock is the entity's tick count.
 */
public interface GeoLivingEntity extends GeoAnimatable {
    @Override
    default AnimatableInstanceCache getAnimatableInstanceCache() {
        // Keyed weakly by the entity, so the cache can be collected once the entity is
        // unreachable. The synchronized wrapper runs computeIfAbsent under its lock.
        return Caches.CACHES.computeIfAbsent(this, AnimatableInstanceCache::new);
    }

    @Override
    default double getTick() {
        // Only valid for implementers that are Entity subclasses; for any other class this cast
        // throws ClassCastException.
        return ((Entity) this).tickCount;
    }

    /**
     * Holds the shared map, since an interface cannot declare private static fields.
     */
    final class Caches {
        private static final Map<GeoAnimatable, AnimatableInstanceCache> CACHES = Collections.synchronizedMap(new WeakHashMap<>());

        private Caches() {
        }
    }
}
