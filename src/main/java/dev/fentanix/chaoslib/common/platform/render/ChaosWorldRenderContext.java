package dev.fentanix.chaoslib.common.platform.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * What a world render stage hands its listeners. The pose stack is the level renderer's local stack; callers combine
 * it with {@code RenderSystem.getModelViewMatrix()}.
 */
public record ChaosWorldRenderContext(ChaosWorldRenderStage stage, @Nullable Camera camera, @Nullable PoseStack poseStack,
                                      Matrix4f projectionMatrix, float partialTick) {
}
