// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The space the camera sees: boxes within {@code range} blocks of the camera, in any direction. */
public class Frustum {
    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final double range;

    public Frustum(double cameraX, double cameraY, double cameraZ, double range) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.range = range;
    }

    public boolean isVisible(AABB box) {
        // Unlike the game's frustum, the view direction is ignored.
        return box.inflate(range).contains(cameraX, cameraY, cameraZ);
    }
}
