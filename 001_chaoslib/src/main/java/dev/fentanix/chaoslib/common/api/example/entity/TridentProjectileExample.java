/*
 * A projectile built on class_1665 that exposes a single multipart part, the shaft, and writes
 * that part's pose itself. The pose is the entity's position plus a rotation built from
 * method_36454, method_36455 and a roll from TridentFlightMath. A Boolean PLANTED entry in
 * field_6011 is set once field_7588 becomes true, and it decides whether the shaft takes part
 * collisions and projectile hits. When this projectile hits another planted one, it sticks at the
 * hit point instead of running the superclass hit logic.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.multipart.GeoEntityPart;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartEntity;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPartRegistrar;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPositionWriter;
import dev.fentanix.chaoslib.common.api.multipart.GeoMultipartPushBehaviour;
import dev.fentanix.chaoslib.common.api.multipart.GeoTrackedBonePose;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3966;

import org.joml.Quaternionf;

/** Example trident projectile with a single multipart shaft. */
public class TridentProjectileExample
        extends class_1665
        implements GeoMultipartEntity, ChaosRetainedEntity {
    /**
     * Boolean entry in field_6011 that is read through isPlanted(). It is registered with a
     * default of false in method_5693. Nothing in this class sets it back to false, so once set it
     * stays set.
     */
    private static final class_2940<Boolean> PLANTED =
            class_2945.method_12791(TridentProjectileExample.class, class_2943.field_13323);

    private static final String BONE_SHAFT = "trident_shaft";
    /**
     * Shaft box sizes in blocks. SHAFT_LENGTH is 31/16 = 1.9375, and SHAFT_CENTER_OFFSET is 23/32
     * = 0.71875, which registerMultipartParts passes as the middle of its three trailing values.
     */
    private static final float SHAFT_LENGTH = 31.0F / 16.0F;
    private static final float SHAFT_WIDTH = 0.5F;
    private static final float SHAFT_DEPTH = 0.5F;
    private static final float SHAFT_CENTER_OFFSET = 23.0F / 32.0F;

    /**
     * Distance, along the unit velocity, by which a trident that hits a planted trident is offset
     * from the hit point.
     */
    private static final double EMBED_DEPTH = 0.05;
    private static final int DEBUG_COLOR = 0xFF40E0D0;

    public TridentProjectileExample(class_1299<? extends TridentProjectileExample> type, class_1937 level) {
        super((class_1299<? extends class_1665>) type, level);
        // Both constructors set field_7572 to the same class_1666 value, so it does not depend on
        // how the entity was created.
        this.field_7572 = class_1666.field_7592;
    }

    public TridentProjectileExample(class_1937 level, class_1309 owner, class_1799 stack) {
        super(ChaosExampleContent.tridentProjectile(), owner, level, stack, null);
        this.field_7572 = class_1666.field_7592;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // The superclass entries are registered first, then PLANTED with default false, so
        // isPlanted() has a value before the first tick.
        super.method_5693(builder);
        builder.method_56912(PLANTED, false);
    }

    @Override
    public void method_5773() {
        // After the superclass tick, PLANTED is latched to true when the level's field_9236 is
        // false and field_7588 is set. Checking the current value first skips a redundant write on
        // every later tick.
        super.method_5773();
        if (!this.method_37908().field_9236 && this.field_7588 && !this.field_6011.method_12789(PLANTED)) {
            this.field_6011.method_12778(PLANTED, true);
        }
    }

    /**
     * Builds a new stack of class_1802.field_8547 on every call, so no instance is shared between
     * callers.
     */
    protected class_1799 method_57314() {
        return new class_1799(class_1802.field_8547);
    }

    /**
     * The BONE_SHAFT string registered here is the same key that writeMultipartPositions uses for
     * setPose.
     */
    @Override
    public void registerMultipartParts(GeoMultipartPartRegistrar registrar) {
        // Example part registration: keep the shaft as one trackable bone.
        registrar.trackPart(new GeoEntityPart<>(
                this,
                BONE_SHAFT,
                SHAFT_WIDTH,
                SHAFT_LENGTH,
                SHAFT_DEPTH,
                0.0F,
                SHAFT_CENTER_OFFSET,
                0.0F));
    }

    @Override
    public class_2960 getMultipartModelResource() {
        // No model resource: the shaft pose is written directly.
        return null;
    }

    /**
     * Works together with the null model resource, since the shaft pose comes only from
     * writeMultipartPositions.
     */
    @Override
    public boolean writesOwnMultipartPoses() {
        return true;
    }

    @Override
    public void writeMultipartPositions(GeoMultipartPositionWriter<?> writer) {
        // Example pose write path:
        // the projectile owns its own transform and writes a tracked bone pose directly.
        writer.setPose(
                BONE_SHAFT,
                new GeoTrackedBonePose(this.method_19538(), shaftRotation()));
    }

    /**
     * JOML post-multiplies each rotate call, so a vector is first turned by the roll about Y, then
     * about Z, then about Y. For example, with method_36454 = 90 and method_36455 = 0, the outer Y
     * turn is 0 and the Z turn is 90 degrees.
     */
    private Quaternionf shaftRotation() {
        return new Quaternionf()
                .rotateY((float) Math.toRadians(this.method_36454() - 90.0F))
                .rotateZ((float) Math.toRadians(this.method_36455() + 90.0F))
                .rotateY((float) Math.toRadians(getFlightRoll(0.0F)));
    }

    /**
     * Passes field_6012, field_7576, field_7588 and the partial tick to TridentFlightMath.
     * shaftRotation always passes 0 as the partial tick.
     */
    public float getFlightRoll(float partialTick) {
        return TridentFlightMath.rollDegrees(
                this.field_6012,
                this.field_7576,
                this.field_7588,
                partialTick);
    }

    @Override
    protected void method_7454(class_3966 result) {
        if (result.method_17782() instanceof TridentProjectileExample target && target.isPlanted()) {
            class_243 velocity = this.method_18798();
            // A squared speed above 1.0E-12 keeps the normalisation away from a near-zero vector.
            // For example, with velocity (0, 0, 2) the hit point is shifted by 0.05 along (0, 0,
            // 1). Otherwise the raw hit point is used.
            class_243 embeddedPosition = velocity.method_1027() > 1.0E-12
                    ? result.method_17784().method_1020(velocity.method_1029().method_1021(EMBED_DEPTH))
                    : result.method_17784();
            this.method_5814(embeddedPosition.field_1352, embeddedPosition.field_1351, embeddedPosition.field_1350);
            this.method_18799(class_243.field_1353);
            // Sets field_7588 and PLANTED together, resets field_7576 to 0 and sets field_7574 to
            // 7. This makes the trident a planted target in turn, so others can stack onto it.
            this.field_7588 = true;
            this.field_6011.method_12778(PLANTED, true);
            this.field_7576 = 0;
            this.field_7574 = 7;
            return;
        }
        // Any other target, including an unplanted trident, goes through the superclass hit
        // handling.
        super.method_7454(result);
    }

    @Override
    public boolean hasMultipartCollisions() {
        // Part collisions only apply once the projectile is planted.
        return this.isPlanted();
    }

    public boolean isPlanted() {
        return this.field_6011.method_12789(PLANTED);
    }

    // Example projectile-in-entity collision override:
    // only a planted trident can be hit, and never by itself.
    @Override
    public boolean canMultipartPartBeHitByProjectile(GeoEntityPart<?> part, class_1297 projectile) {
        return this.isPlanted() && projectile != this;
    }

    /**
     * Unlike projectile hits, targeting is allowed for every part and every picker, whether or not
     * the trident is planted.
     */
    @Override
    public boolean canMultipartPartBeTargetedBy(GeoEntityPart<?> part, class_1297 picker) {
        return true;
    }

    @Override
    public GeoMultipartPushBehaviour getMultipartPushBehaviour(GeoEntityPart<?> part, class_1297 entity) {
        // Example push override:
        // the projectile shaft never shoves other entities around.
        return GeoMultipartPushBehaviour.NONE;
    }

    // Example debug override:
    // the projectile uses one debug color for every diagnostic layer.
    @Override
    public int getMultipartDebugHitboxColor(String trackedBoneName) {
        return DEBUG_COLOR;
    }

    /**
     * Returns false for every call, so the root box is never drawn as a debug hitbox.
     */
    @Override
    public boolean shouldRenderRootDebugHitbox() {
        return false;
    }
}
