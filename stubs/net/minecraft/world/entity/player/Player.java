// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. ChaosLib's multipart mixins are
// applied as they would be: their hooks run at the marked points.
package net.minecraft.world.entity.player;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import java.util.OptionalInt;

import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A player, on either side. */
public abstract class Player extends LivingEntity {
    public int experienceLevel;
    protected int attackStrengthTicker;
    private final Inventory inventory = new Inventory(this);
    /** The menu the player has open, or null. */
    @Nullable
    public AbstractContainerMenu containerMenu;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    public void tick() {
        attackStrengthTicker++;
        super.tick();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Opens the provider's menu; only the server opens menus, and the client is then shown them. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** How charged the next attack is: 0 just after one, 1 after the cooldown (0.625 s at the default attack speed). */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / 12.5F));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * A melee attack: the target is hurt by the attack damage scaled by the charge. ChaosLib's mixin marks the attack
     * at its head and clears the mark at its return, so the hurt can be routed to the part in view.
     */
    public void attack(Entity target) {
        GeoMultipartEntityHooks.beginAttack(this);
        try {
            if (!target.isAttackable()) return;
            float strength = getAttackStrengthScale(0.5F);
            float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
            resetAttackStrengthTicker();
            target.hurt(level().damageSources().playerAttack(this), damage);
        } finally {
            GeoMultipartEntityHooks.endAttack();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.CROUCHING ? EntityDimensions.scalable(0.6F, 1.5F) : super.getDimensions(pose);
    }

    /** Whether the player fits at its position in {@code pose}; ChaosLib's mixin counts multipart parts. */
    public boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        AABB box = getDimensions(pose).makeBoundingBox(position()).deflate(1.0E-7);
        return level().noCollision(this, box) && GeoMultipartEntityHooks.noCollisionForPlayerPose(level(), this, box);
    }

    /** Keeps a sneaking player from walking off edges; ChaosLib's mixin also keeps it on multipart parts. */
    protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType type) {
        return GeoMultipartEntityHooks.backOffFromEdge(this, movement);
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        super.move(type, isShiftKeyDown() && onGround() ? maybeBackOffFromEdge(movement, type) : movement);
    }

    public boolean isSpectator() {
        return false;
    }
}
