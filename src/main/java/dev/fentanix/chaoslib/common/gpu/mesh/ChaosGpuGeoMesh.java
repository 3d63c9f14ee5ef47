package dev.fentanix.chaoslib.common.gpu.mesh;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoCube;
import dev.fentanix.chaoslib.common.cache.object.GeoQuad;
import dev.fentanix.chaoslib.common.cache.object.GeoVertex;
import dev.fentanix.chaoslib.common.gpu.debug.ChaosGlDebug;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.util.RenderUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * The static geometry of one {@link BakedGeoModel} in a GL vertex buffer, for skinning on the GPU: every quad of every
 * cube as two non-indexed triangles, cube pivot and rotation baked in, each vertex tagged with its bone's index.
 *
 * <p>Vertex layout ({@value #VERTEX_STRIDE} bytes, native byte order): position 3 floats at 0, colour 4 unsigned bytes
 * at 12, uv 2 floats at 16, bone index int at 24, normal 4 signed bytes at 28, mid uv 2 floats at 32, tangent 4
 * signed bytes at 40.
 */
@ClientOnly
public final class ChaosGpuGeoMesh {
    /**
     * Must match the offsets putQuad writes and the attribute offsets the dispatcher sets: 12 + 4
     * + 8 + 4 + 4 + 8 + 4 = 44.
     */
    public static final int VERTEX_STRIDE = 44;
    /**
     * Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2 and keep the
     * quad's winding.
     */
    private static final int[] QUAD_TRIANGLES = {0, 1, 2, 0, 2, 3};
    // Keyed by model identity (BakedGeoModel keeps Object's equality); an entry goes with its model.
    private static final Map<BakedGeoModel, ChaosGpuGeoMesh> CACHE = new WeakHashMap<>();

    private final List<GeoBone> indexedBones;
    private final int vertexCount;
    private final int vertexBufferId;

    private ChaosGpuGeoMesh(BakedGeoModel model) {
        List<GeoBone> bones = new ArrayList<>();
        model.topLevelBones().forEach(bone -> index(bone, bones));
        // A vertex's bone index is a position in this list, so the mesh, getIndexedBones and the
        // pose data must all use this order.
        this.indexedBones = List.copyOf(bones);
        int quads = 0;
        for (GeoBone bone : bones) {
            for (GeoCube cube : bone.getCubes()) {
                for (GeoQuad quad : cube.quads()) {
                    // Null quads are faces without a texture rectangle; skipping them here and in
                    // the write loop keeps the count equal to the vertices written.
                    quads += quad == null ? 0 : 1;
                }
            }
        }
        // For example, a cube with all six faces gives 36 vertices, which is 1584 bytes.
        this.vertexCount = quads * QUAD_TRIANGLES.length;
        // At least one byte, so a model without quads never asks for a zero-size allocation; after
        // the flip its buffer holds no vertices.
        ByteBuffer staging = MemoryUtil.memAlloc(Math.max(1, vertexCount * VERTEX_STRIDE));
        try {
            PoseStack poseStack = new PoseStack();
            for (int boneIndex = 0; boneIndex < bones.size(); boneIndex++) {
                for (GeoCube cube : bones.get(boneIndex).getCubes()) {
                    // The pose is reset for each cube, so the baked transform holds only that
                    // cube's pivot and rotation and nothing from earlier cubes or from bones.
                    PoseStack.Pose last = poseStack.last();
                    last.pose().identity();
                    last.normal().identity();
                    // Translating to the pivot, rotating, then translating back rotates the cube
                    // about its pivot; changing the order would move the cube.
                    RenderUtils.translateToPivotPoint(poseStack, cube);
                    RenderUtils.rotateMatrixAroundCube(poseStack, cube);
                    RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
                    for (GeoQuad quad : cube.quads()) {
                        if (quad != null) {
                            putQuad(staging, last, quad, boneIndex);
                        }
                    }
                }
            }
            // Sets the limit to the bytes written, so glBufferData uploads exactly those bytes.
            staging.flip();
            this.vertexBufferId = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBufferId);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, staging, GL15.GL_STATIC_DRAW);
            // Leaves GL_ARRAY_BUFFER unbound, so later calls on that target do not touch this
            // mesh's buffer.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            ChaosGlDebug.check("ChaosGpuGeoMesh.<init>");
        } finally {
            // glBufferData has already copied the data, so the staging memory can be freed on
            // every path, including a GL failure.
            MemoryUtil.memFree(staging);
        }
    }

    /** The mesh of {@code model}, built (with a GL buffer, so on the render thread) the first time it is asked for. */
    public static ChaosGpuGeoMesh getOrCreate(BakedGeoModel model) {
        // WeakHashMap is not synchronized. The lock serialises lookups, and it holds while a mesh
        // is built, so a model's mesh is built only once.
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(model, ChaosGpuGeoMesh::new);
        }
    }

    /**
     * Depth first with the parent before its children, so a parent's index is always below its
     * children's indices.
     */
    private static void index(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        bone.getChildBones().forEach(child -> index(child, out));
    }

    private static void putQuad(ByteBuffer out, PoseStack.Pose pose, GeoQuad quad, int boneIndex) {
        GeoVertex[] vertices = quad.vertices();
        Vector3f[] positions = new Vector3f[4];
        // Start values chosen so that the first vertex sets the min and the max of u and v.
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            GeoVertex vertex = vertices[i];
            positions[i] = pose.pose().transformPosition(vertex.x(), vertex.y(), vertex.z(), new Vector3f());
            minU = Math.min(minU, vertex.texU());
            maxU = Math.max(maxU, vertex.texU());
            minV = Math.min(minV, vertex.texV());
            maxV = Math.max(maxV, vertex.texV());
        }
        Vector3f edge1 = new Vector3f(positions[1]).sub(positions[0]);
        Vector3f edge2 = new Vector3f(positions[2]).sub(positions[0]);
        Vector3f normal = pose.normal().transform(quad.normalX(), quad.normalY(), quad.normalZ(), new Vector3f());
        // If the stored normal is zero, the geometric normal of the first triangle is used. If the
        // quad is degenerate, +Y is used, so normalize never divides by zero.
        if (normal.lengthSquared() < 1.0E-12F) {
            normal.set(edge1).cross(edge2);
        }
        if (normal.lengthSquared() < 1.0E-12F) {
            normal.set(0.0F, 1.0F, 0.0F);
        }
        normal.normalize();
        // Tangent: the direction in which u grows across the quad, made perpendicular to the normal.
        float du1 = vertices[1].texU() - vertices[0].texU(), dv1 = vertices[1].texV() - vertices[0].texV();
        float du2 = vertices[2].texU() - vertices[0].texU(), dv2 = vertices[2].texV() - vertices[0].texV();
        // The sign of the UV determinant picks the direction along which u increases. A flipped
        // rectangle, such as one from a mirrored cube, reverses it.
        float det = du1 * dv2 - du2 * dv1;
        Vector3f tangent = Math.abs(det) > 1.0E-12F
                ? new Vector3f(edge1).mul(dv2).sub(new Vector3f(edge2).mul(dv1)).mul(Math.signum(det))
                : new Vector3f(edge1);
        // Removes the component along the normal, so the tangent lies in the surface.
        tangent.sub(new Vector3f(normal).mul(normal.dot(tangent)));
        if (tangent.lengthSquared() < 1.0E-12F) {
            // No usable u direction: any axis across the normal.
            tangent.set(Math.abs(normal.x) < 0.9F ? 1.0F : 0.0F, 0.0F, Math.abs(normal.x) < 0.9F ? 0.0F : 1.0F);
            tangent.sub(new Vector3f(normal).mul(normal.dot(tangent)));
        }
        tangent.normalize();
        // The centre of the face's texture rectangle; for example, u from 0.25 to 0.5 gives 0.375.
        float midU = (minU + maxU) * 0.5F, midV = (minV + maxV) * 0.5F;
        for (int corner : QUAD_TRIANGLES) {
            Vector3f position = positions[corner];
            out.putFloat(position.x).putFloat(position.y).putFloat(position.z);
            // Opaque white; every byte is 255, whatever the byte order.
            out.putInt(0xFFFFFFFF);
            out.putFloat(vertices[corner].texU()).putFloat(vertices[corner].texV());
            out.putInt(boneIndex);
            out.put(snorm(normal.x)).put(snorm(normal.y)).put(snorm(normal.z)).put((byte) 0);
            out.putFloat(midU).putFloat(midV);
            // The fourth tangent byte is always 127, which reads as +1.0 once normalised.
            out.put(snorm(tangent.x)).put(snorm(tangent.y)).put(snorm(tangent.z)).put((byte) 127);
        }
    }

    private static byte snorm(float value) {
        // Clamps to [-1, 1] and scales to [-127, 127]. For example, 0.5 gives 64 because 63.5
        // rounds up, and -1 gives -127.
        return (byte) Math.round(Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }

    /** Every bone of the model, depth first, parents before children; a vertex's bone index points into this list. */
    public List<GeoBone> getIndexedBones() {
        return indexedBones;
    }

    public int getVertexStride() {
        return VERTEX_STRIDE;
    }

    /** The number of vertices in the buffer: six per quad. */
    public int getInstancedVertexCount() {
        return vertexCount;
    }

    /** The GL_ARRAY_BUFFER holding the vertices from byte 0. */
    public int getVertexBufferId() {
        return vertexBufferId;
    }
}
