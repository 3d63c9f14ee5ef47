package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.engine.entity.ChaosPosedRetainedEntity;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityPose;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_1297;

/**
 * Retained renderer whose frozen state is the {@link ChaosPosedRetainedEntity}'s current pose,
 * which also serves directly as the render pose.
 *
 * @param <E> the retained entity type
 */
@ClientOnly
public abstract class ChaosPosedRetainedEntityRenderer<E extends class_1297 & ChaosPosedRetainedEntity>
		extends ChaosStatefulRetainedEntityRenderer<E, ChaosRetainedEntityPose> {

	/**
	 * Final: the frozen state is always the entity's current pose, read again on every call.
	 */
	@Override
	protected final ChaosRetainedEntityPose state(E entity) {
		return entity.currentPose();
	}

	/**
	 * The pose already is a render pose, so it is passed through unchanged.
	 */
	@Override
	protected final ChaosRenderPose pose(ChaosRetainedEntityPose state) {
		return state;
	}
}
