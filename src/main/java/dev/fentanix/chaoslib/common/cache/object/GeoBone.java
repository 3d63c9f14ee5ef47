package dev.fentanix.chaoslib.common.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A bone of a {@link BakedGeoModel}: its cubes, its child bones and its current pose.
 *
 * <p>The pivot is in pixels; the position is a pixel offset from the bind pose; the rotation is in radians, applied Z,
 * Y, then X about the pivot; the scale defaults to 1. {@link #resetPose()} restores the bind pose.
 */
public final class GeoBone {
    private final String name;
    private final @Nullable GeoBone parent;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes;
    private final float initialPivotX;
    private final float initialPivotY;
    private final float initialPivotZ;
    private final float initialRotX;
    private final float initialRotY;
    private final float initialRotZ;
    private float posX;
    private float posY;
    private float posZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float scaleX;
    private float scaleY;
    private float scaleZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    /**
     * resetPose does not touch the visibility flags, so hiding survives a reset.
     */
    private boolean hidden;
    private boolean hidingChildren;

    /** Creates the bone in its bind pose and adds it to the children of {@code parent}. */
    public GeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
                   float rotX, float rotY, float rotZ, List<GeoCube> cubes) {
        this.parent = parent;
        this.name = name;
        this.cubes = List.copyOf(cubes);
        this.initialPivotX = pivotX;
        this.initialPivotY = pivotY;
        this.initialPivotZ = pivotZ;
        this.initialRotX = rotX;
        this.initialRotY = rotY;
        this.initialRotZ = rotZ;
        // This must run after the initial fields are set, because it fills the current pose from
        // them.
        resetPose();
        if (parent != null) {
            // Children register themselves, so the parent has to be constructed first. The
            // parent's child order is the order in which the children were constructed.
            parent.children.add(this);
        }
    }

    /** Restores the bind pose: no offset, the initial rotation and pivot, scale 1. */
    public void resetPose() {
        // The position is an offset from the bind pose, so the bind pose is zero.
        posX = posY = posZ = 0.0F;
        rotX = initialRotX;
        rotY = initialRotY;
        rotZ = initialRotZ;
        scaleX = scaleY = scaleZ = 1.0F;
        pivotX = initialPivotX;
        pivotY = initialPivotY;
        pivotZ = initialPivotZ;
    }

    public String getName() {
        return name;
    }

    public @Nullable GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        // This returns the live list, not a copy; BakedGeoModel walks it to index bones.
        return children;
    }

    public List<GeoCube> getCubes() {
        // This list was copied in the constructor and cannot be modified.
        return cubes;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Hides this bone, its cubes and its children. */
    public void setHidden(boolean hidden) {
        // This sets only this bone's flag; it does not change hidingChildren or any child's own
        // flag.
        this.hidden = hidden;
    }

    public boolean isHidingChildren() {
        return hidingChildren;
    }

    /** Hides the children of this bone while the bone itself stays. */
    public void setHidingChildren(boolean hidingChildren) {
        this.hidingChildren = hidingChildren;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float value) {
        posX = value;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float value) {
        posY = value;
    }

    public float getPosZ() {
        return posZ;
    }

    public void setPosZ(float value) {
        posZ = value;
    }

    public float getRotX() {
        return rotX;
    }

    public void setRotX(float value) {
        rotX = value;
    }

    public float getRotY() {
        return rotY;
    }

    public void setRotY(float value) {
        rotY = value;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotZ(float value) {
        rotZ = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleZ(float value) {
        scaleZ = value;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        // Only the current pivot changes; the initial pivot stays as it is, so resetPose can
        // restore it.
        pivotX = value;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        pivotY = value;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public void setPivotZ(float value) {
        pivotZ = value;
    }

    public float getInitialPivotX() {
        return initialPivotX;
    }

    public float getInitialPivotY() {
        return initialPivotY;
    }

    public float getInitialPivotZ() {
        return initialPivotZ;
    }

    public float getInitialRotX() {
        return initialRotX;
    }

    public float getInitialRotY() {
        return initialRotY;
    }

    public float getInitialRotZ() {
        return initialRotZ;
    }
}
