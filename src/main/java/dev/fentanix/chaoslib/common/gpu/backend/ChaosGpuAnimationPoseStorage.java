package dev.fentanix.chaoslib.common.gpu.backend;

import dev.fentanix.chaoslib.common.gpu.debug.ChaosGlDebug;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Bone poses kept on the GPU: each pose is uploaded once into its own buffer, read by the skinning shader through a
 * float texture buffer, and handed out as a token for later draws. The least recently used poses are dropped past
 * {@link #MAX_POSES}. While GPU-resident poses are not allowed, no token is made and callers draw from raw pose data.
 */
@ClientOnly
public final class ChaosGpuAnimationPoseStorage {
    private static final int MAX_POSES = 4096;
    /**
     * Access order (the true flag) moves an entry to the end on get, so iteration starts at the
     * least recently used pose.
     */
    private static final Map<Object, UploadedPose> POSES = new LinkedHashMap<>(256, 0.75F, true);
    private static boolean gpuResident = true;

    private ChaosGpuAnimationPoseStorage() {
    }

    /** A pose on the GPU: the texture buffer over its matrices. */
    public record UploadedPose(int bufferId, int textureId, Object version) {
    }

    public static void setGpuResident(boolean allowed) {
        if (!allowed) {
            // Uploaded poses are freed before the flag turns off, so no GL objects outlive the
            // mode.
            clear();
        }
        gpuResident = allowed;
    }

    public static boolean isGpuResident() {
        return gpuResident;
    }

    /**
     * The uploaded pose for {@code key}, uploading {@code poseData} first when the key is new or was last uploaded for
     * another {@code version}; null when poses are not kept on the GPU.
     */
    @Nullable
    public static Object prepareUploadedPoseToken(ChaosGpuGeoMesh mesh, float[] poseData, Object key, Object version) {
        if (!gpuResident) {
            return null;
        }
        UploadedPose pose = POSES.get(key);
        if (pose != null && pose.version().equals(version)) {
            return pose;
        }
        // On a version change the existing buffer and texture are reused and only their contents
        // replaced.
        int bufferId = pose == null ? GL15.glGenBuffers() : pose.bufferId();
        fill(bufferId, poseData, GL15.GL_STATIC_DRAW);
        int textureId = pose == null ? GL11.glGenTextures() : pose.textureId();
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, textureId);
        // RGBA32F reads four floats per texel, so a 4x4 matrix spans four texels.
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, bufferId);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        ChaosGlDebug.check("ChaosGpuAnimationPoseStorage.upload");
        UploadedPose uploaded = new UploadedPose(bufferId, textureId, version);
        POSES.put(key, uploaded);
        // Each call adds at most one entry, so evicting one keeps the map at MAX_POSES or fewer.
        if (POSES.size() > MAX_POSES) {
            var eldest = POSES.entrySet().iterator();
            release(eldest.next().getValue());
            eldest.remove();
        }
        return uploaded;
    }

    /** Replaces the contents of the texture buffer {@code bufferId} with the matrices. */
    public static void fill(int bufferId, float[] matrices, int usage) {
        // Off-heap memory, freed in finally even when a GL call throws.
        FloatBuffer data = MemoryUtil.memAllocFloat(matrices.length).put(matrices).flip();
        try {
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, bufferId);
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, data, usage);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    /** Frees every uploaded pose. */
    public static void clear() {
        POSES.values().forEach(ChaosGpuAnimationPoseStorage::release);
        POSES.clear();
    }

    private static void release(UploadedPose pose) {
        GL11.glDeleteTextures(pose.textureId());
        GL15.glDeleteBuffers(pose.bufferId());
    }
}
