// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.entity;

/** How fast and how far a living entity's legs have swung. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Advances the swing toward {@code targetSpeed}. */
    public void update(float targetSpeed, float smoothing) {
        speedOld = speed;
        speed += (targetSpeed - speed) * smoothing;
        position += speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
