// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. A living entity falls, slows by
// friction and moves by its input; effects, equipment and using items are plain fields. ChaosLib's multipart mixins
// are applied as they would be: their hooks run at the marked points.
package net.minecraft.world.entity;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** An entity with health. */
public abstract class LivingEntity extends Entity {
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    public float xxa;
    public float yya;
    public float zza;
    protected float lastHurt;
    private float speed;
    private float health;
    private int lerpSteps;
    private Vec3 lerpPosition = Vec3.ZERO;
    private float lerpYRot;
    private float lerpXRot;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Set<Holder<MobEffect>> activeEffects = new HashSet<>();
    private ItemStack useItem = ItemStack.EMPTY;
    private net.minecraft.world.InteractionHand usedItemHand = net.minecraft.world.InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    @Nullable
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.STEP_HEIGHT);
    }

    /** The value from the type's registered defaults, or the attribute's own default. */
    @SuppressWarnings("unchecked")
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeSupplier supplier = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType());
        return supplier == null ? attribute.value().getDefaultValue() : supplier.getValue(attribute);
    }

    /** One tick; ChaosLib's mixin starts the multipart tick at its head and ends it at its tail. */
    @Override
    public void tick() {
        GeoMultipartEntityHooks.tickStart(this);
        super.tick();
        if (!useItem.isEmpty() && useItemRemaining > 0) useItemRemaining--;
        aiStep();
        if (hurtTime > 0) hurtTime--;
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        GeoMultipartEntityHooks.tickEnd(this);
    }

    /** A living entity moves toward the place the server sent over {@code steps} ticks. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpPosition = new Vec3(x, y, z);
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    public void aiStep() {
        if (lerpSteps > 0) {
            setPos(position().lerp(lerpPosition, 1.0 / lerpSteps));
            setYRot(getYRot() + Mth.wrapDegrees(lerpYRot - getYRot()) / lerpSteps);
            setXRot(getXRot() + (lerpXRot - getXRot()) / lerpSteps);
            lerpSteps--;
        }
        travel(new Vec3(xxa, yya, zza));
    }

    /**
     * Where this instance controls the entity, moves it by the input relative to the facing, then by gravity and
     * friction; the legs swing with how far it moved this tick.
     */
    public void travel(Vec3 input) {
        if (isControlledByLocalInstance()) {
            moveRelative(speed, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 delta = getDeltaMovement();
            double friction = onGround() ? 0.546 : 0.91;
            setDeltaMovement(delta.x * friction, (isNoGravity() ? delta.y : delta.y - 0.08) * 0.98, delta.z * friction);
        }
        float moved = (float) Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        moveDist += moved;
        walkAnimation.update(Math.min(moved * 4.0F, 1.0F), 0.4F);
    }

    protected void moveRelative(float amount, Vec3 input) {
        double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        Vec3 scaled = (length > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(getYRot()));
        double cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setYya(float yya) {
        this.yya = yya;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    /**
     * Takes damage: ChaosLib's mixin first offers it to the multipart part that was struck. A hit within the
     * invulnerability after another only deals what exceeds the last one.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        Optional<Boolean> multipart = GeoMultipartEntityHooks.hurt(this, source, amount);
        if (multipart.isPresent()) return multipart.get();
        if (!isAlive() || getHealth() <= 0.0F) return false;
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = amount;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        setHealth(getHealth() - dealt);
        if (getHealth() <= 0.0F) discard();
        return true;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    public boolean isBaby() {
        return false;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public static EquipmentSlot getSlotForHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /** Starts using the item in {@code hand}; it counts down from the item's use duration each tick. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand) {
        useItem = getItemInHand(hand);
        usedItemHand = hand;
        useItemRemaining = useItem.getItem().getUseDuration(useItem, this);
    }

    public net.minecraft.world.InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    /** Lets go of the item in use: the item reacts to how long it was used. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        useItem = ItemStack.EMPTY;
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean onClimbable() {
        return false;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.contains(effect);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return position().add(0.0, getBbHeight(), 0.0);
    }
}
