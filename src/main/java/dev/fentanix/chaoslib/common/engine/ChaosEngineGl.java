/*
 * Static wrappers over LWJGL OpenGL calls for the engine: buffer creation, upload, growth and
 * copying, vertex attribute setup, texture buffers, uniforms, compute dispatch, indirect draws and
 * program building. The create, upload, grow and copy helpers bind a target, act and bind 0 again,
 * leaving nothing bound on that target, so callers must rebind whatever they still need. Several
 * helpers end with ChaosGlDebug.check naming the helper so errors point at the operation. Programs
 * are built from resource paths loaded through ChaosGpuShaderSources and fail with an
 * IllegalStateException carrying the driver log.
 */
package dev.fentanix.chaoslib.common.engine;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.fentanix.chaoslib.common.gpu.debug.ChaosGlDebug;
import dev.fentanix.chaoslib.common.gpu.shader.ChaosGpuShaderSources;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;

@ClientOnly
public final class ChaosEngineGl {
    private ChaosEngineGl() {
    }

    /**
     * Usage hint passed to glBufferData for storage buffers: STATIC for data written rarely,
     * DYNAMIC for data rewritten often.
     */
    public enum BufferUsage {
        STATIC(GL15.GL_STATIC_DRAW),
        DYNAMIC(GL15.GL_DYNAMIC_DRAW);

        private final int glValue;

        BufferUsage(int glValue) {
            this.glValue = glValue;
        }
    }

    /**
     * Internal format of a texture buffer view: one signed 32-bit int, four signed ints or four
     * floats per texel.
     */
    public enum TextureBufferFormat {
        SIGNED_INT(GL30.GL_R32I),
        INT4(GL30.GL_RGBA32I),
        FLOAT4(GL30.GL_RGBA32F);

        private final int glValue;

        TextureBufferFormat(int glValue) {
            this.glValue = glValue;
        }
    }

    /**
     * The storage is allocated without data, so its contents are undefined until written, e.g.
     * through uploadStorageRange.
     */
    public static int createStorageBuffer(long bytes, BufferUsage usage) {
        int buffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bytes, usage.glValue);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        ChaosGlDebug.check("ChaosEngineGl.createStorageBuffer");
        return buffer;
    }

    /**
     * Writes the bytes from data's position to its limit at byteOffset; that range must fit inside
     * the allocated size or GL raises an error.
     */
    public static void uploadStorageRange(int buffer, long byteOffset, ByteBuffer data) {
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, byteOffset, data);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        ChaosGlDebug.check("ChaosEngineGl.uploadStorageRange");
    }

    /**
     * glBufferData reallocates and discards old contents, so the first preservedBytes go to a
     * temporary buffer, the target is resized, and they are copied back before the temporary is
     * deleted. E.g. growing to 8192 bytes with preservedBytes 4096 keeps bytes 0..4095 and leaves
     * 4096..8191 undefined. preservedBytes must not exceed the old or the new size; with 0 nothing
     * is copied.
     */
    public static void growStorageBuffer(int buffer, long bytes, long preservedBytes, BufferUsage usage) {
        int staging = 0;
        if (preservedBytes > 0L) {
            staging = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, staging);
            GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, preservedBytes, GL15.GL_STREAM_COPY);
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, buffer);
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0L, 0L, preservedBytes);
        }
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, buffer);
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, bytes, usage.glValue);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
        if (staging != 0) {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, staging);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, buffer);
            GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0L, 0L, preservedBytes);
            GL15.glDeleteBuffers(staging);
        }
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
        ChaosGlDebug.check("ChaosEngineGl.growStorageBuffer");
    }

    /**
     * Vertex buffers always get the STATIC_DRAW hint.
     */
    public static int createVertexBuffer(long bytes) {
        int buffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bytes, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        ChaosGlDebug.check("ChaosEngineGl.createVertexBuffer");
        return buffer;
    }

    /**
     * Reallocates an existing vertex buffer, discarding its contents; unlike createVertexBuffer it
     * runs no debug check.
     */
    public static void allocateVertexBuffer(int buffer, long bytes) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, bytes, GL15.GL_STATIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public static void uploadVertexRange(int buffer, long byteOffset, ByteBuffer data) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, byteOffset, data);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    public static int createVertexArray() {
        return GL30.glGenVertexArrays();
    }

    public static void bindVertexArray(int vertexArray) {
        GL30.glBindVertexArray(vertexArray);
    }

    public static void unbindVertexArray() {
        GL30.glBindVertexArray(0);
    }

    public static void bindVertexBuffer(int buffer) {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
    }

    public static void unbindVertexBuffer() {
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Float attribute: integer input types are turned into floats, scaled to 0..1 for unsigned or
     * -1..1 for signed types when normalized is true.
     */
    public static void vertexAttribute(int location, int components, AttributeType type, boolean normalized, int stride, long offset) {
        GL20.glEnableVertexAttribArray(location);
        GL20.glVertexAttribPointer(location, components, type.glValue, normalized, stride, offset);
    }

    /**
     * Uses glVertexAttribIPointer, so values reach the shader as ints unconverted; only the
     * integer AttributeType entries are valid here.
     */
    public static void integerVertexAttribute(int location, int components, AttributeType type, int stride, long offset) {
        GL20.glEnableVertexAttribArray(location);
        GL30.glVertexAttribIPointer(location, components, type.glValue, stride, offset);
    }

    /**
     * Divisor 1 makes the attribute step once per instance instead of once per vertex; like the
     * pointer it is recorded in the bound vertex array object.
     */
    public static void instancedIntegerAttribute(int location, int components, AttributeType type, int stride, long offset) {
        integerVertexAttribute(location, components, type, stride, offset);
        GL33.glVertexAttribDivisor(location, 1);
    }

    /**
     * Disabling the array makes every vertex read this constant value; generic attribute values
     * are current context state, not stored in the vertex array object.
     */
    public static void constantIntegerAttribute2(int location, int x, int y) {
        GL20.glDisableVertexAttribArray(location);
        GL30.glVertexAttribI2i(location, x, y);
    }

    public static void constantIntegerAttribute3(int location, int x, int y, int z) {
        GL20.glDisableVertexAttribArray(location);
        GL30.glVertexAttribI3i(location, x, y, z);
    }

    /**
     * The texture reads the buffer's storage in the given format without copying it, so later
     * uploads to that buffer show through the texture.
     */
    public static int createTextureBuffer(int buffer, TextureBufferFormat format) {
        int texture = GL11.glGenTextures();
        retargetTextureBuffer(texture, buffer, format);
        return texture;
    }

    /**
     * Works on unit 0 and leaves unit 0 active with no texture buffer bound there, so a caller
     * that relied on unit 0 must bind it again.
     */
    public static void retargetTextureBuffer(int texture, int buffer, TextureBufferFormat format) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, format.glValue, buffer);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
    }

    /**
     * Leaves the given unit active afterwards.
     */
    public static void bindTextureBuffer(int unit, int texture) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
    }

    public static void unbindTextureBuffer(int unit) {
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
    }

    public static void deleteTexture(int texture) {
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
        }
    }

    /**
     * Goes through RenderSystem instead of raw GL, unlike the texture buffer helpers, so
     * RenderSystem's own record of the active unit and 2D binding stays in step.
     */
    public static void activateTextureUnit(int unit) {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
    }

    public static void bindTexture2D(int texture) {
        RenderSystem.bindTexture(texture);
    }

    public static void deleteBuffer(int buffer) {
        if (buffer != 0) {
            GL15.glDeleteBuffers(buffer);
        }
    }

    /**
     * Copies on the GPU without a round trip through client memory; if source and target are the
     * same buffer, the two ranges must not overlap.
     */
    public static void copyBufferRange(int sourceBuffer, int targetBuffer, long sourceOffset, long targetOffset, long bytes) {
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, sourceBuffer);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, targetBuffer);
        GL31.glCopyBufferSubData(
                GL31.GL_COPY_READ_BUFFER,
                GL31.GL_COPY_WRITE_BUFFER,
                sourceOffset,
                targetOffset,
                bytes
        );
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
    }

    public static void useProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static int uniformLocation(int program, String name) {
        return GL20.glGetUniformLocation(program, name);
    }

    public static void uniformInt(int location, int value) {
        GL20.glUniform1i(location, value);
    }

    public static void uniformFloat(int location, float value) {
        GL20.glUniform1f(location, value);
    }

    public static void uniformInt3(int location, int x, int y, int z) {
        GL20.glUniform3i(location, x, y, z);
    }

    public static void uniformFloat3(int location, float x, float y, float z) {
        GL20.glUniform3f(location, x, y, z);
    }

    public static void uniformFloat4(int location, float x, float y, float z, float w) {
        GL20.glUniform4f(location, x, y, z, w);
    }

    public static void uniformFloat4Array(int location, FloatBuffer values) {
        GL20.glUniform4fv(location, values);
    }

    /**
     * Allocates 16 floats on the thread's memory stack, fills them in JOML's column-major order
     * and uploads them untransposed; the stack frame is popped when the block ends.
     */
    public static void uniformMatrix4(int location, Matrix4fc matrix) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(location, false, matrix.get(stack.mallocFloat(16)));
        }
    }

    /**
     * binding must match the binding index of a storage block in the program that reads it.
     */
    public static void bindStorageBuffer(int binding, int buffer) {
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, binding, buffer);
    }

    /**
     * Dispatches groups work groups along X only, at least one, so a count of 0 still launches a
     * group. The barrier makes the compute writes visible to later storage reads, vertex attribute
     * fetches, texture buffer fetches and indirect draw commands.
     */
    public static void dispatchVisibility(int groups) {
        GL43.glDispatchCompute(Math.max(groups, 1), 1, 1);
        GL42.glMemoryBarrier(
                GL43.GL_SHADER_STORAGE_BARRIER_BIT
                        | GL42.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT
                        | GL42.GL_TEXTURE_FETCH_BARRIER_BIT
                        | GL42.GL_COMMAND_BARRIER_BIT
        );
    }

    public static void bindIndirectCommands(int buffer) {
        GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, buffer);
    }

    public static void unbindIndirectCommands() {
        GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
    }

    /**
     * byteOffset points into the buffer bound by bindIndirectCommands, which must be called first.
     */
    public static void drawTrianglesIndirect(long byteOffset) {
        GL40.glDrawArraysIndirect(GL11.GL_TRIANGLES, byteOffset);
    }

    /**
     * Runs drawCount commands from byteOffset, stride bytes apart; stride 0 means tightly packed
     * 16-byte commands.
     */
    public static void drawTriangleRunsIndirect(long byteOffset, int drawCount, int stride) {
        GL43.glMultiDrawArraysIndirect(GL11.GL_TRIANGLES, byteOffset, drawCount, stride);
    }

    /**
     * Deleting the shader after linking only flags it, since GL keeps it while it is attached;
     * verifyLink deletes the program itself if linking failed.
     */
    public static int createComputeProgram(String resourcePath) {
        int shader = compileShader(GL43.GL_COMPUTE_SHADER, resourcePath);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(shader);
        verifyLink(program, resourcePath);
        return program;
    }

    public static int createDrawProgram(String vertexResourcePath, String fragmentResourcePath) {
        int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vertexResourcePath);
        int fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fragmentResourcePath);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        verifyLink(program, vertexResourcePath + " + " + fragmentResourcePath);
        return program;
    }

    /**
     * On a compile error the info log is read before the shader is deleted, then thrown with the
     * resource path.
     */
    private static int compileShader(int type, String resourcePath) {
        String source = ChaosGpuShaderSources.load(resourcePath);
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("ChaosEngine shader compile failed (" + resourcePath + "): " + log);
        }
        return shader;
    }

    private static void verifyLink(int program, String description) {
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("ChaosEngine program link failed (" + description + "): " + log);
        }
    }

    public static void deleteProgram(int program) {
        if (program != 0) {
            GL20.glDeleteProgram(program);
        }
    }

    public static void deleteVertexArray(int vertexArray) {
        if (vertexArray != 0) {
            GL30.glDeleteVertexArrays(vertexArray);
        }
    }

    /**
     * Component types for attribute pointers; FLOAT and the integer entries both suit
     * vertexAttribute, but integer pointers take only the integer entries.
     */
    public enum AttributeType {
        FLOAT(GL11.GL_FLOAT),
        BYTE(GL11.GL_BYTE),
        UNSIGNED_BYTE(GL11.GL_UNSIGNED_BYTE),
        SIGNED_INT(GL11.GL_INT),
        UNSIGNED_INT(GL11.GL_UNSIGNED_INT);

        private final int glValue;

        AttributeType(int glValue) {
            this.glValue = glValue;
        }
    }
}
