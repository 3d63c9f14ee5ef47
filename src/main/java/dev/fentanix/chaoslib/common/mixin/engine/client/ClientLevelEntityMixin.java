/*
 * Links the client level's entity lifecycle to ChaosRetainedEntityManager. After each
 * tickNonPassenger call, the ticked entity is passed to tick. Before removeEntity runs, the entity
 * is looked up by its id and passed to remove.
 */
package dev.fentanix.chaoslib.common.mixin.engine.client;

import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Writes each retained entity's instance after it ticks on the client, and frees it when the entity leaves the level.
 */
@Mixin(ClientLevel.class)
abstract class ClientLevelEntityMixin {

    /**
     * TAIL ordering means the manager sees the entity after its tick in this call has finished.
     */
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void chaoslib$tickRetainedEntity(Entity entity, CallbackInfo ci) {
        ChaosRetainedEntityManager.tick(entity);
    }

    @Inject(method = "removeEntity", at = @At("HEAD"))
    private void chaoslib$removeRetainedEntity(int entityId, Entity.RemovalReason reason, CallbackInfo ci) {
        // Injected at HEAD, so the entity is still registered under this id when it is looked up;
        // an id with no entity is simply skipped.
        Entity entity = ((ClientLevel) (Object) this).getEntity(entityId);
        if (entity != null) {
            ChaosRetainedEntityManager.remove(entity);
        }
    }
}
