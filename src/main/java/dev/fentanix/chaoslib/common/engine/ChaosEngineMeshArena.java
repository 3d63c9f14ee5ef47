/*
 * Appends vertex data for GeoBone meshes into one shared GPU vertex buffer, and exposes it through
 * two vertex-array layouts and an integer texture-buffer view. upload copies a mesh's vertices
 * from the mesh's own buffer to the end of the arena once, and returns the first vertex index;
 * later calls with the same mesh object return that same index. The geometry layout reads
 * per-vertex attributes at slots 0–6, plus a per-instance id at slot 7 taken from a separate
 * visible-id buffer. The pack layout maps the same bytes to other slot numbers and supplies
 * overlay, lightmap and entity id as constants. Growth enlarges the storage and re-points the
 * texture view, while the vertex-array and buffer ids stay the same.
 */
package dev.fentanix.chaoslib.common.engine;

import dev.fentanix.chaoslib.common.gpu.debug.ChaosGlDebug;
import dev.fentanix.chaoslib.common.gpu.mesh.ChaosGpuGeoMesh;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.IdentityHashMap;
import java.util.Map;

@ClientOnly
public final class ChaosEngineMeshArena implements AutoCloseable {
    public static final int INSTANCE_ID_ATTRIBUTE = 7;
    /**
     * The signed-int bone index at bytes 24–27 of each vertex is mapped only in the geometry
     * layout, at slot 3.
     */
    public static final int BONE_INDEX_OFFSET = 24;

    /** Byte offsets of each element within one vertex. */
    private static final int POSITION_OFFSET = 0;
    /**
     * Position uses bytes 0–11 and color 12–15, then UV0 takes 16–23, the bone index 24–27, normal
     * 28–31, mid-texture coordinate 32–39 and tangent 40–43, so the stride must be at least 44
     * bytes.
     */
    private static final int COLOR_OFFSET = 12;
    private static final int UV0_OFFSET = 16;
    private static final int NORMAL_OFFSET = 28;
    private static final int MID_TEX_COORD_OFFSET = 32;
    private static final int TANGENT_OFFSET = 40;

    /** Attribute slots used by the pack vertex layout. */
    private static final int PACK_POSITION_ATTRIBUTE = 0;
    private static final int PACK_COLOR_ATTRIBUTE = 1;
    private static final int PACK_UV0_ATTRIBUTE = 2;
    private static final int PACK_OVERLAY_ATTRIBUTE = 3;
    private static final int PACK_LIGHTMAP_ATTRIBUTE = 4;
    private static final int PACK_NORMAL_ATTRIBUTE = 5;
    private static final int PACK_ENTITY_ID_ATTRIBUTE = 11;
    private static final int PACK_MID_TEX_COORD_ATTRIBUTE = 12;
    private static final int PACK_TANGENT_ATTRIBUTE = 13;

    /**
     * Keyed by object identity, with the mesh's first vertex index in the arena as the value.
     */
    private final Map<ChaosGpuGeoMesh, Integer> uploadedMeshes = new IdentityHashMap<>();
    private final int vertexArrayId;
    private final int packVertexArrayId;
    private final int vertexBufferId;
    private final int vertexDataTextureId;
    /**
     * The stride is in bytes, is fixed for the arena's lifetime, and must match the stride of
     * every uploaded mesh.
     */
    private final int stride;
    private int capacityVertices;
    private int usedVertices;

    public ChaosEngineMeshArena(int initialVertexCapacity, int vertexStride, int visibleIdBufferId) {
        this.stride = vertexStride;
        // The arena holds at least 1024 vertices, whatever capacity is asked for.
        this.capacityVertices = Math.max(1024, initialVertexCapacity);
        this.vertexArrayId = ChaosEngineGl.createVertexArray();
        this.packVertexArrayId = ChaosEngineGl.createVertexArray();
        this.vertexBufferId = ChaosEngineGl.createVertexBuffer((long) capacityVertices * stride);
        // Integer texel view over the shared vertex buffer.
        this.vertexDataTextureId = ChaosEngineGl.createTextureBuffer(
                vertexBufferId,
                ChaosEngineGl.TextureBufferFormat.SIGNED_INT);

        // Geometry layout: per-vertex attributes plus the instanced id at slot 7.
        ChaosEngineGl.bindVertexArray(vertexArrayId);
        // The per-vertex attributes set up next read from this buffer while it is bound inside the
        // vertex array.
        ChaosEngineGl.bindVertexBuffer(vertexBufferId);
        configureGeometryAttributes(stride);
        // This call re-binds the vertex buffer binding to the visible-id buffer, so it must run
        // after the per-vertex attributes are configured.
        bindInstanceIdAttribute(visibleIdBufferId);
        ChaosEngineGl.unbindVertexBuffer();
        ChaosEngineGl.unbindVertexArray();

        // Pack layout: the same buffer at the pack attribute slots, with
        // constant overlay, lightmap and entity id values.
        ChaosEngineGl.bindVertexArray(packVertexArrayId);
        ChaosEngineGl.bindVertexBuffer(vertexBufferId);
        configurePackAttributes(stride);
        ChaosEngineGl.unbindVertexBuffer();
        ChaosEngineGl.unbindVertexArray();

        // The debug check runs after both layouts are built and nothing is left bound.
        ChaosGlDebug.check("ChaosEngineMeshArena.<init>");
    }

    private static void configureGeometryAttributes(int stride) {
        ChaosEngineGl.vertexAttribute(0, 3, ChaosEngineGl.AttributeType.FLOAT, false, stride, POSITION_OFFSET);
        // Color is four unsigned bytes normalised to the range 0–1, while normal and tangent below
        // are signed bytes normalised to -1–1.
        ChaosEngineGl.vertexAttribute(1, 4, ChaosEngineGl.AttributeType.UNSIGNED_BYTE, true, stride, COLOR_OFFSET);
        ChaosEngineGl.vertexAttribute(2, 2, ChaosEngineGl.AttributeType.FLOAT, false, stride, UV0_OFFSET);
        // An integer attribute, so the bone index reaches the shader as an int rather than a
        // converted float.
        ChaosEngineGl.integerVertexAttribute(3, 1, ChaosEngineGl.AttributeType.SIGNED_INT, stride, BONE_INDEX_OFFSET);
        ChaosEngineGl.vertexAttribute(4, 4, ChaosEngineGl.AttributeType.BYTE, true, stride, NORMAL_OFFSET);
        ChaosEngineGl.vertexAttribute(5, 2, ChaosEngineGl.AttributeType.FLOAT, false, stride, MID_TEX_COORD_OFFSET);
        ChaosEngineGl.vertexAttribute(6, 4, ChaosEngineGl.AttributeType.BYTE, true, stride, TANGENT_OFFSET);
    }

    /**
     * Reads one unsigned int per instance with a 4-byte stride from offset 0 of whatever
     * visible-id buffer is given.
     */
    private static void bindInstanceIdAttribute(int visibleIdBufferId) {
        ChaosEngineGl.bindVertexBuffer(visibleIdBufferId);
        ChaosEngineGl.instancedIntegerAttribute(
                INSTANCE_ID_ATTRIBUTE,
                1,
                ChaosEngineGl.AttributeType.UNSIGNED_INT,
                4,
                0L);
    }

    /**
     * Per-vertex attributes at the pack slots; overlay {@code (0, 10)},
     * lightmap {@code (240, 240)} and entity id {@code (0, 0, 0)} are
     * supplied as constant attributes.
     */
    private static void configurePackAttributes(int stride) {
        // Unlike the geometry layout, this layout maps no bone index and leaves slots 6 to 10
        // unset.
        ChaosEngineGl.vertexAttribute(
                PACK_POSITION_ATTRIBUTE, 3, ChaosEngineGl.AttributeType.FLOAT, false, stride, POSITION_OFFSET);
        ChaosEngineGl.vertexAttribute(
                PACK_COLOR_ATTRIBUTE, 4, ChaosEngineGl.AttributeType.UNSIGNED_BYTE, true, stride, COLOR_OFFSET);
        ChaosEngineGl.vertexAttribute(
                PACK_UV0_ATTRIBUTE, 2, ChaosEngineGl.AttributeType.FLOAT, false, stride, UV0_OFFSET);
        ChaosEngineGl.vertexAttribute(
                PACK_NORMAL_ATTRIBUTE, 4, ChaosEngineGl.AttributeType.BYTE, true, stride, NORMAL_OFFSET);
        ChaosEngineGl.vertexAttribute(
                PACK_MID_TEX_COORD_ATTRIBUTE, 2, ChaosEngineGl.AttributeType.FLOAT, false, stride, MID_TEX_COORD_OFFSET);
        ChaosEngineGl.vertexAttribute(
                PACK_TANGENT_ATTRIBUTE, 4, ChaosEngineGl.AttributeType.BYTE, true, stride, TANGENT_OFFSET);
        ChaosEngineGl.constantIntegerAttribute2(PACK_OVERLAY_ATTRIBUTE, 0, 10);
        ChaosEngineGl.constantIntegerAttribute2(PACK_LIGHTMAP_ATTRIBUTE, 240, 240);
        ChaosEngineGl.constantIntegerAttribute3(PACK_ENTITY_ID_ATTRIBUTE, 0, 0, 0);
    }

    /**
     * For example, a 44-byte stride gives 11 ints per vertex; the division truncates unless
     * supportsPackTextureView holds.
     */
    public int getVertexStrideInts() {
        return stride / Integer.BYTES;
    }

    public int getVertexDataTextureId() {
        return vertexDataTextureId;
    }

    /** The integer texel view needs a stride made of whole ints. */
    public boolean supportsPackTextureView() {
        return stride % 4 == 0;
    }

    /** Binds the pack vertex layout. */
    public void bindPackLayout() {
        ChaosEngineGl.bindVertexArray(packVertexArrayId);
    }

    /**
     * Returns the mesh's first vertex index, copying its vertices into the arena only on the first
     * call for that mesh object.
     */
    public int upload(ChaosGpuGeoMesh mesh) {
        Integer existing = uploadedMeshes.get(mesh);
        if (existing != null) return existing;

        if (mesh.getVertexStride() != stride) {
            throw new IllegalArgumentException("ChaosEngine mesh arena stride mismatch: expected " + stride
                    + " but mesh uses " + mesh.getVertexStride());
        }
        // The vertex count comes from the mesh's instanced vertex count, and that many vertices
        // are copied.
        int vertexCount = mesh.getInstancedVertexCount();

        // Grows the arena before the copy, so the destination range is guaranteed to exist.
        ensureCapacity(usedVertices + vertexCount);
        // Copies from the start of the mesh's buffer; with 1000 vertices already used, a 44-byte
        // stride and 200 new vertices, 8800 bytes land at byte 44000.
        ChaosEngineGl.copyBufferRange(
                mesh.getVertexBufferId(),
                vertexBufferId,
                0L,
                (long) usedVertices * stride,
                (long) vertexCount * stride);
        ChaosGlDebug.check("ChaosEngineMeshArena.upload");

        int firstVertex = usedVertices;
        usedVertices += vertexCount;
        uploadedMeshes.put(mesh, firstVertex);
        return firstVertex;
    }

    /**
     * For example, a capacity of 1024 that must reach 1500 grows once, to 1024 + 512 + 1024 =
     * 2560.
     */
    private void ensureCapacity(int requiredVertices) {
        if (requiredVertices <= capacityVertices) return;

        int newCapacity = capacityVertices;
        while (newCapacity < requiredVertices) {
            newCapacity += (newCapacity >> 1) + 1024;
        }

        ChaosEngineGl.growStorageBuffer(
                vertexBufferId,
                (long) newCapacity * stride,
                (long) usedVertices * stride,
                ChaosEngineGl.BufferUsage.STATIC);
        // Re-point the texel view at the grown storage.
        ChaosEngineGl.retargetTextureBuffer(
                vertexDataTextureId,
                vertexBufferId,
                ChaosEngineGl.TextureBufferFormat.SIGNED_INT);
        ChaosGlDebug.check("ChaosEngineMeshArena.ensureCapacity");
        capacityVertices = newCapacity;
    }

    /**
     * Points only the geometry layout's slot 7 at a new visible-id buffer; the pack layout has no
     * instance id attribute.
     */
    public void rebindVisibleIdBuffer(int visibleIdBufferId) {
        ChaosEngineGl.bindVertexArray(vertexArrayId);
        bindInstanceIdAttribute(visibleIdBufferId);
        ChaosEngineGl.unbindVertexBuffer();
        ChaosEngineGl.unbindVertexArray();
        ChaosGlDebug.check("ChaosEngineMeshArena.rebindVisibleIdBuffer");
    }

    /**
     * Binds the geometry layout; bindPackLayout binds the other layout over the same vertices.
     */
    public void bind() {
        ChaosEngineGl.bindVertexArray(vertexArrayId);
    }

    public void unbind() {
        ChaosEngineGl.unbindVertexArray();
    }

    @Override
    public void close() {
        // Deletes both vertex arrays, the texture view and the vertex buffer, so any index
        // returned by upload is meaningless afterwards.
        ChaosEngineGl.deleteVertexArray(vertexArrayId);
        ChaosEngineGl.deleteVertexArray(packVertexArrayId);
        ChaosEngineGl.deleteTexture(vertexDataTextureId);
        ChaosEngineGl.deleteBuffer(vertexBufferId);
        uploadedMeshes.clear();
        usedVertices = 0;
        capacityVertices = 0;
    }
}
