// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. Movement collides with blocks and
// with the shapes entities contribute, as the game does; fluids, fire and the like are plain fields. ChaosLib's
// multipart mixins are applied as they would be: their hooks run at the marked points.
package net.minecraft.world.entity;

import dev.fentanix.chaoslib.common.multipart.hook.GeoMultipartEntityHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Anything that moves in a level. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create(id);
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public int invulnerableTime;
    public float moveDist;
    public float fallDistance;
    public boolean noPhysics;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private boolean onGround;
    private boolean silent;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean inWater;
    private boolean inLava;
    private boolean removed;
    private int remainingFireTicks;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.bb = makeBoundingBox();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Writes the entity's own saved data; the game's common fields (position, motion, ...) are not part of it here. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    /** Sets the network id; ChaosLib's mixin then numbers the multipart parts after it. */
    public void setId(int id) {
        this.id = id;
        GeoMultipartEntityHooks.assignPartIds(this, id);
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Component getName() {
        return Component.literal(type.toString());
    }

    // Position and box

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(BlockPos.containing(position.x, position.y, position.z));
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** The entity's box: its type's width and height standing on its position. */
    protected AABB makeBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + type.getHeight(), position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(type.getWidth(), type.getHeight());
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The client takes a place the server sent; a plain entity is put there at once. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** Whether this game instance moves the entity: the server does, except for the client's own player. */
    public boolean isControlledByLocalInstance() {
        return !level.isClientSide;
    }

    public void setOldPosAndRot() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    // Ticking and movement

    /** One tick; ChaosLib's mixin starts and ends the multipart tick of entities that are not living around it. */
    public void tick() {
        GeoMultipartEntityHooks.tickStartNonLiving(this);
        baseTick();
        GeoMultipartEntityHooks.tickEndNonLiving(this);
    }

    public void baseTick() {
        if (invulnerableTime > 0) invulnerableTime--;
    }

    /** A passenger's tick: it ticks, then its vehicle places it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    /** Moves by {@code movement}, stopped by what it collides with. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(position.add(movement));
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-7) setPos(position.add(allowed));
        horizontalCollision = !(Math.abs(movement.x - allowed.x) < 1.0E-5) || !(Math.abs(movement.z - allowed.z) < 1.0E-5);
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) fallDistance = 0.0F;
        else if (allowed.y < 0.0) fallDistance -= (float) allowed.y;
        Vec3 delta = getDeltaMovement();
        setDeltaMovement(movement.x != allowed.x ? 0.0 : delta.x, movement.y != allowed.y ? 0.0 : delta.y, movement.z != allowed.z ? 0.0 : delta.z);
    }

    /**
     * The part of {@code movement} that is free: blocks and colliding entities clip it axis by axis, and a grounded
     * entity steps up low obstacles. ChaosLib's mixin adds multipart part shapes to the entity shapes and, at the
     * return, clips against the parts and resolves slope ascents.
     */
    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        AABB searchBox = box.expandTowards(movement);
        List<VoxelShape> entityShapes = GeoMultipartEntityHooks.collectCollisionShapes(this, searchBox, level.getEntityCollisions(this, searchBox));
        Vec3 allowed = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(this, movement, box, level, entityShapes);
        boolean blockedHorizontally = movement.x != allowed.x || movement.z != allowed.z;
        float step = maxUpStep();
        if (step > 0.0F && blockedHorizontally && (onGround || movement.y < 0.0 && allowed.y != movement.y)) {
            Vec3 up = collideBoundingBox(this, new Vec3(0.0, step, 0.0), box, level, entityShapes);
            Vec3 across = collideBoundingBox(this, new Vec3(movement.x, 0.0, movement.z), box.move(up), level, entityShapes);
            Vec3 down = collideBoundingBox(this, new Vec3(0.0, -up.y + movement.y, 0.0), box.move(up).move(across), level, entityShapes);
            Vec3 stepped = up.add(across).add(down);
            if (stepped.horizontalDistanceSqr() > allowed.horizontalDistanceSqr()) allowed = stepped;
        }
        allowed = GeoMultipartEntityHooks.collide(level, this, box, allowed);
        return GeoMultipartEntityHooks.resolveSlopeAscent(this, movement, allowed);
    }

    /** {@code movement} of {@code box} clipped axis by axis (Y, then the larger horizontal one) by the shapes and blocks. */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) {
        List<VoxelShape> shapes = new ArrayList<>(entityShapes);
        level.getBlockCollisions(entity, box.expandTowards(movement)).forEach(shapes::add);
        double x = movement.x;
        double y = movement.y;
        double z = movement.z;
        if (y != 0.0) {
            y = Shapes.collide(Direction.Axis.Y, box, shapes, y);
            box = box.move(0.0, y, 0.0);
        }
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = Shapes.collide(Direction.Axis.Z, box, shapes, z);
            box = box.move(0.0, 0.0, z);
        }
        if (x != 0.0) {
            x = Shapes.collide(Direction.Axis.X, box, shapes, x);
            box = box.move(x, 0.0, 0.0);
        }
        if (!zFirst && z != 0.0) {
            z = Shapes.collide(Direction.Axis.Z, box, shapes, z);
        }
        return new Vec3(x, y, z);
    }

    public float maxUpStep() {
        return 0.0F;
    }

    /** Adds to the entity's motion. */
    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    /** Two overlapping entities push each other apart; ChaosLib's mixin skips it where a multipart root must not push. */
    public void push(Entity other) {
        if (GeoMultipartEntityHooks.shouldSkipRootPush(this, other) || isPassengerOfSameVehicle(other)) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance < 0.01) return;
        double scale = Math.min(1.0, 1.0 / Math.sqrt(distance)) * 0.05 / Math.sqrt(distance);
        if (isPushable()) push(-dx * scale, 0.0, -dz * scale);
        if (other.isPushable()) other.push(dx * scale, 0.0, dz * scale);
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other);
    }

    public boolean isSpectator() {
        return false;
    }

    // Damage and interaction

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    /** A player uses the entity; ChaosLib's mixin first routes the use to the multipart part in view. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        Optional<InteractionResult> multipart = GeoMultipartEntityHooks.interact(this, player, hand);
        return multipart.orElse(InteractionResult.PASS);
    }

    /** A player uses the entity at a point; ChaosLib's mixin first routes the use to the part at that point. */
    public InteractionResult interactAt(Player player, Vec3 hitPos, InteractionHand hand) {
        Optional<InteractionResult> multipart = GeoMultipartEntityHooks.interactAt(this, player, hitPos, hand);
        return multipart.orElse(InteractionResult.PASS);
    }

    // State

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    public void setRemoved(RemovalReason reason) {
        removed = true;
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    /** The client forgets the entity; ChaosLib's mixin drops its multipart state. */
    public void onClientRemoval() {
        GeoMultipartEntityHooks.onClientRemoval(this);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isUnderWater() {
        return inWater;
    }

    public boolean isInWaterOrRain() {
        return inWater;
    }

    public boolean isInWaterRainOrBubble() {
        return inWater;
    }

    public boolean isInLava() {
        return inLava;
    }

    public boolean fireImmune() {
        return false;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    // Riding

    public List<Entity> getPassengers() {
        return passengers;
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    /** Mounts {@code target} if it accepts this passenger. */
    public boolean startRiding(Entity target) {
        if (vehicle != null || target == this || !target.canAddPassenger(this)) return false;
        vehicle = target;
        target.passengers.add(this);
        target.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    /** Places a passenger on top of this entity. */
    protected void positionRider(Entity passenger, MoveFunction callback) {
        Vec3 attachment = passenger.getVehicleAttachmentPoint(this);
        callback.accept(passenger, getX() - attachment.x, getY() + getBbHeight() - attachment.y, getZ() - attachment.z);
    }

    /** Where on this passenger it attaches to {@code vehicle}, relative to its position. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
