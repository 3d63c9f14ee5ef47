// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. On the server a mob runs its goals,
// its navigation and its move control every tick. ChaosLib's multipart mixin routes uses to parts first.
package net.minecraft.world.entity;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A living entity with AI. */
public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    private boolean persistenceRequired;
    private boolean noAi;
    @Nullable
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.navigation = createNavigation(level);
        if (!level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide && !noAi) serverAiStep();
        super.aiStep();
    }

    /**
     * Both selectors tick in full every tick, and the look and jump controls and
     * customServerAiStep that vanilla runs are left out.
     */
    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
    }

    /**
     * Nothing in this stub sets target, so this always gives null.
     */
    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    /**
     * Always false, unlike vanilla, which checks for a leash holder.
     */
    public boolean isLeashed() {
        return false;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    /** A player uses the mob; ChaosLib's mixin first routes the use to the multipart part in view. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        Optional<InteractionResult> multipart = GeoMultipartEntityHooks.interact(this, player, hand);
        if (multipart.isPresent()) return multipart.get();
        // This goes straight to mobInteract, skipping vanilla's alive check and its leash and
        // name-tag handling.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
