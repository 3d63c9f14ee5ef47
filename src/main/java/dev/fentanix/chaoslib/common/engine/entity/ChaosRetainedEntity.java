package dev.fentanix.chaoslib.common.engine.entity;

/**
 * Marker interface that opts an entity into Chaos's retained engine dispatch through
 * {@link ChaosRetainedEntityDispatcher}.
 *
 * <p>The entity's {@link net.minecraft.world.entity.EntityType type} resolves to a
 * {@link dev.fentanix.chaoslib.common.engine.render.ChaosRetainedRenderer}, whose definition declares one or more
 * {@link dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass passes}.
 * Entities with their own pose can additionally implement {@link ChaosPosedRetainedEntity}.
 */
public interface ChaosRetainedEntity {
}
