// Stand-in for Blaze3D (Minecraft 1.21.1, Mojang names): a shader uniform that keeps the values set on it.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/**
 * Values set here never reach OpenGL, unlike Blaze3D's Uniform, which uploads them to its shader
 * program.
 */
public class Uniform {
    private final float[] floatValues = new float[16];
    private final int[] intValues = new int[4];

    public void set(float x) {
        floatValues[0] = x;
    }

    public void set(float x, float y, float z) {
        floatValues[0] = x;
        floatValues[1] = y;
        floatValues[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        set(x, y, z);
        floatValues[3] = w;
    }

    public void set(float[] values) {
        System.arraycopy(values, 0, floatValues, 0, Math.min(values.length, floatValues.length));
    }

    public void set(Matrix4f matrix) {
        matrix.get(floatValues);
    }

    public void set(int x) {
        intValues[0] = x;
    }

    public void set(int x, int y) {
        intValues[0] = x;
        intValues[1] = y;
    }
}
