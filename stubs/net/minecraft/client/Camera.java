// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The viewpoint a frame is rendered from; the game places it each frame. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
