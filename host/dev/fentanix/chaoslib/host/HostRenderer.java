package dev.fentanix.chaoslib.host;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * The game's level renderer, as far as mods see it: each frame clears the main target, places the camera, and fires the
 * world render events and the HUD callback with the frame's camera, view rotation and projection. The game's own
 * drawing of terrain and entities is not rebuilt. A full-bright lightmap stands for the game's.
 */
public final class HostRenderer implements AutoCloseable {
    public final HeadlessGl gl;
    private final Camera camera = new Camera();
    private final Matrix4f projection;
    private final int lightmap;
    /** The HUD the frames draw on. */
    public final GuiGraphics gui = new GuiGraphics();

    public HostRenderer(int width, int height) {
        gl = new HeadlessGl(width, height);
        projection = new Matrix4f().perspective((float) Math.toRadians(70.0), width / (float) height, 0.05F, 1024.0F);
        Minecraft.getInstance().getWindow().setSize(width, height);
        lightmap = GL11.glGenTextures();
        ByteBuffer white = MemoryUtil.memAlloc(16 * 16 * 4);
        MemoryUtil.memSet(white, 0xFF);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, lightmap);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, white);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        MemoryUtil.memFree(white);
        Minecraft.getInstance().gameRenderer.lightTexture().setTextureId(lightmap);
    }

    /** One frame seen from {@code eye}, turned by the game's yaw and pitch in degrees. */
    public void frame(Vec3 eye, float yRot, float xRot, float partialTick) {
        gl.clear();
        camera.setPosition(eye);
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(xRot), (float) Math.toRadians(yRot) + (float) Math.PI, 0.0F));
        RenderSystem.setProjectionMatrix(projection);
        DeltaTracker timer = runsNormally -> partialTick;
        WorldRenderContext context = new WorldRenderContext() {
            @Override
            public Camera camera() {
                return camera;
            }

            @Override
            public PoseStack matrixStack() {
                return poseStack;
            }

            @Override
            public Matrix4f projectionMatrix() {
                return projection;
            }

            @Override
            public DeltaTracker tickCounter() {
                return timer;
            }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        WorldRenderEvents.BEFORE_DEBUG_RENDER.invoker().beforeDebugRender(context);
        HudRenderCallback.EVENT.invoker().onHudRender(gui, timer);
    }

    @Override
    public void close() {
        GL11.glDeleteTextures(lightmap);
        gl.close();
    }
}
