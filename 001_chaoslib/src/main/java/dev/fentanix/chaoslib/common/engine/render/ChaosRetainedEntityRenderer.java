package dev.fentanix.chaoslib.common.engine.render;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * Base for retained entity renderers. The retained population is described by the shared
 * definition; the immediate path only dispatches dynamic additions.
 *
 * @param <E> the retained entity type
 * @param <S> authored frozen state
 */
@ClientOnly
public abstract class ChaosRetainedEntityRenderer<E extends class_1297, S> extends ChaosRetainedRenderer<E, S> {

    /** Declares whether the dynamic additions pass should dispatch for this instance. */
    public boolean hasImmediateAdditions(E entity) {
        // Off by default, so renderAdditions does nothing unless a subclass opts in.
        return false;
    }

    /** Issues immediate geometry for per-entity state that cannot be uploaded as retained instance data. */
    public void renderImmediateAdditions(
            E entity,
            S state,
            float entityYaw,
            float partialTick,
            class_4587 poseStack,
            class_4597 bufferSource,
            int packedLight
    ) {
    }

    /**
     * Final entry point. The state selector runs only when additions are requested, and that same
     * state is handed to renderImmediateAdditions.
     */
    public final void renderAdditions(
            E entity,
            float entityYaw,
            float partialTick,
            class_4587 poseStack,
            class_4597 bufferSource,
            int packedLight
    ) {
        if (hasImmediateAdditions(entity)) {
            S state = definition().state().apply(entity);
            renderImmediateAdditions(
                    entity, state, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }
}
