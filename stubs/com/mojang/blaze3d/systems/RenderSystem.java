// Stand-in for Blaze3D's RenderSystem (Minecraft 1.21.1, Mojang names): only the members ChaosLib calls. It holds the
// render state the game sets for a frame and hands it back; texture binding goes to the current OpenGL context.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Setters write static fields directly with no render-thread check, unlike Blaze3D, whose setters
 * assert or queue for the render thread.
 */
public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f TEXTURE = new Matrix4f();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static float gameTime;

    private RenderSystem() {
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static void setProjectionMatrix(Matrix4f matrix) {
        PROJECTION.set(matrix);
    }

    public static Matrix4f getTextureMatrix() {
        return TEXTURE;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int unit, int texture) {
        // An out-of-range unit throws here, where Blaze3D ignores it.
        SHADER_TEXTURES[unit] = texture;
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static FogShape getShaderFogShape() {
        // This is always a sphere, with no setter; Blaze3D returns the shape last set.
        return FogShape.SPHERE;
    }

    public static float getShaderGameTime() {
        return gameTime;
    }

    public static float getShaderLineWidth() {
        return 1.0F;
    }

    /** Sets the shader's light direction uniforms; the stand-in's shaders have none. */
    public static void setupShaderLights(ShaderInstance shader) {
    }

    public static void activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }
}
