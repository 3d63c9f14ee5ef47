// Stand-in for Fabric API (Minecraft 1.21.1): only the members ChaosLib calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.joml.Matrix4f;

/** What the level renderer hands the world render events. */
public interface WorldRenderContext {
    Camera camera();

    PoseStack matrixStack();

    Matrix4f projectionMatrix();

    DeltaTracker tickCounter();
}
