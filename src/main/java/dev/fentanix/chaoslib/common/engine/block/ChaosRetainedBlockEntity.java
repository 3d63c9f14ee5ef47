package dev.fentanix.chaoslib.common.engine.block;

/**
 * Marker for block entities that live in the retained draw tables.
 *
 * <p>Only block entities implementing this interface are tracked by
 * {@link ChaosRetainedBlockEntityManager#markDirty}; what they draw comes from the renderer
 * registered for their type in {@link ChaosRetainedBlockEntityRenderers}. A retained block entity
 * with no registered renderer draws nothing.
 */
public interface ChaosRetainedBlockEntity {
}
