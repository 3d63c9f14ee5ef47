package dev.fentanix.chaoslib.common.engine.entity;

/**
 * An extension of {@link ChaosRetainedEntity} for entities that supply their own current pose.
 */
public interface ChaosPosedRetainedEntity extends ChaosRetainedEntity {
    /**
     * Supplies the pose the entity is in right now. Implementing this is optional beyond
     * ChaosRetainedEntity.
     */
    ChaosRetainedEntityPose currentPose();
}
