/*
 * Defines a persistent pathfinding mob that floats, strolls and looks at players, and carries one
 * synced boolean, Active. A player's interaction flips Active on the server only. The value
 * reaches clients through the entity data and is written to and read from the save tag under
 * "Active".
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AnimatedEntityExample extends PathfinderMob implements ChaosRetainedEntity {
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.defineId(AnimatedEntityExample.class, EntityDataSerializers.BOOLEAN);

    public AnimatedEntityExample(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Marks the mob as persistence-required, so it is not despawned for being far from
        // players.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A knockback resistance of 1.0 is the attribute's full value, so hits don't push this mob
        // back.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.2D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence, so floating at 0 comes before strolling, watching players
        // and looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // ACTIVE has to be defined here, after super, before isActive or setActive runs, and it
        // starts as false.
        builder.define(ACTIVE, false);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The toggle runs only on the server, and the synced value then updates clients, so the
        // client never flips it a second time.
        if (!this.level().isClientSide) {
            setActive(!isActive());
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag with no "Active" key reads as false.
        setActive(tag.getBoolean("Active"));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Active", isActive());
    }

    public boolean isActive() {
        return this.entityData.get(ACTIVE);
    }

    public void setActive(boolean active) {
        this.entityData.set(ACTIVE, active);
    }
}
