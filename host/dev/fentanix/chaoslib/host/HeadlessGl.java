/*
 * Builds all state in the constructor in a fixed order: an EGL display, an OpenGL context made
 * current on the calling thread, then a colour texture and a depth renderbuffer joined by a
 * framebuffer. Both clear and coveredPixels rebind that framebuffer first, so they work on it even
 * if other code bound another target in between. Close deletes the GL objects while the context is
 * still current, then releases the context and terminates the display. Each method must run on the
 * thread that built the object, because the context is current only there.
 */
package dev.fentanix.chaoslib.host;

import java.nio.ByteBuffer;

import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The game window's part for a headless run: an OpenGL 4.3 compatibility context made current with no surface (Mesa
 * through EGL on its surfaceless platform; the process needs {@code EGL_PLATFORM=surfaceless}), and a framebuffer
 * object with a colour and a depth attachment that stands for the game's main render target.
 */
public final class HeadlessGl implements AutoCloseable {
    private final long display;
    private final long context;
    private final int framebuffer;
    private final int colour;
    private final int depth;
    private final int width;
    private final int height;

    public HeadlessGl(int width, int height) {
        this.width = width;
        this.height = height;
        display = EGL10.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] major = new int[1];
        int[] minor = new int[1];
        if (display == EGL10.EGL_NO_DISPLAY || !EGL10.eglInitialize(display, major, minor)) {
            throw new IllegalStateException("No EGL display (is EGL_PLATFORM=surfaceless set?)");
        }
        EGL.createDisplayCapabilities(display, major[0], minor[0]);
        // This must come before eglCreateContext, since the bound API decides that the context is
        // desktop OpenGL rather than EGL's default, OpenGL ES.
        EGL14.eglBindAPI(EGL14.EGL_OPENGL_API);
        // A config of 0L creates a context with no EGL config. The attribute list asks for 4.3
        // compatibility and must end with EGL_NONE.
        context = EGL10.eglCreateContext(display, 0L, EGL10.EGL_NO_CONTEXT, new int[] {
                EGL15.EGL_CONTEXT_MAJOR_VERSION, 4, EGL15.EGL_CONTEXT_MINOR_VERSION, 3,
                EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_COMPATIBILITY_PROFILE_BIT, EGL10.EGL_NONE});
        // Passing no draw or read surface is what lets GL run with no window. On failure, the hex
        // EGL error names the cause.
        if (context == EGL10.EGL_NO_CONTEXT || !EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context)) {
            throw new IllegalStateException("Cannot make an OpenGL context current: EGL error 0x" + Integer.toHexString(EGL10.eglGetError()));
        }
        GL.createCapabilities();
        colour = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colour);
        // A null buffer allocates width by height RGBA8 storage without uploading data, so the
        // contents stay undefined until the first clear.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        depth = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH_COMPONENT24, width, height);
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colour, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete main framebuffer");
        }
        GL11.glViewport(0, 0, width, height);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    /** Starts a frame: clears the main target to transparent black. */
    public void clear() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // Clearing alpha to zero is what lets coveredPixels tell drawn pixels from untouched ones.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** How many pixels of the main target something was drawn on since the last clear. */
    public int coveredPixels() {
        // The buffer is off-heap and holds four bytes per pixel, so 320 by 180 needs 230400 bytes.
        // It is freed in the finally block even if the read throws.
        ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            int covered = 0;
            for (int pixel = 0; pixel < width * height; pixel++) {
                // Byte 3 of each group of four is alpha. Any non-zero alpha counts as covered, so
                // something drawn with zero alpha is not counted.
                if (pixels.get(pixel * 4 + 3) != 0) covered++;
            }
            return covered;
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    @Override
    public void close() {
        GL30.glDeleteFramebuffers(framebuffer);
        GL30.glDeleteRenderbuffers(depth);
        GL11.glDeleteTextures(colour);
        EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        EGL10.eglDestroyContext(display, context);
        EGL10.eglTerminate(display);
    }
}
