/*
 * Finds a shader uniform field and a render-system matrix getter by reflection once, when the
 * class loads; apply then copies that rotation matrix, widened to 4x4, into the given shader's
 * uniform whenever both were found.
 */
package dev.fentanix.chaoslib.common.gpu.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Sets a shader's inverse view rotation ({@code IViewRotMat}) on game versions that still have it; 1.20.5 and later
 * dropped both the uniform and {@code RenderSystem.getInverseViewRotationMatrix()}, and there it does nothing.
 */
@ClientOnly
public final class ChaosViewRotation {
    private static final Field UNIFORM = find(() -> ShaderInstance.class.getField("INVERSE_VIEW_ROTATION_MATRIX"));
    private static final Method MATRIX = find(() -> RenderSystem.class.getMethod("getInverseViewRotationMatrix"));

    private ChaosViewRotation() {
    }

    public static void apply(ShaderInstance shader) {
        // If either member is absent, apply does nothing.
        if (UNIFORM == null || MATRIX == null) {
            return;
        }
        try {
            Uniform uniform = (Uniform) UNIFORM.get(shader);
            // A null field value means this shader has no such uniform, so it is skipped.
            if (uniform != null) {
                // The getter is static, hence invoke(null); JOML places the 3x3 rotation in the
                // upper-left corner and fills the rest as identity.
                uniform.set(new Matrix4f((Matrix3f) MATRIX.invoke(null)));
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot set the inverse view rotation", exception);
        }
    }

    /**
     * Only missing-member exceptions become null.
     */
    private static <T> T find(Lookup<T> lookup) {
        try {
            return lookup.find();
        } catch (NoSuchFieldException | NoSuchMethodException exception) {
            return null;
        }
    }

    /**
     * A Supplier cannot throw the checked lookup exceptions, so this interface declares them.
     */
    @FunctionalInterface
    private interface Lookup<T> {
        T find() throws NoSuchFieldException, NoSuchMethodException;
    }
}
