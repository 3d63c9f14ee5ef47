package dev.fentanix.chaoslib.common.gpu.shader;

import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Reads GLSL sources shipped on the classpath. */
@ClientOnly
public final class ChaosGpuShaderSources {
    private ChaosGpuShaderSources() {
    }

    /**
     * Returns the UTF-8 text of the classpath resource {@code path}, e.g.
     * {@code assets/chaoslib/shaders/internal/engine/cull.comp}.
     *
     * @throws IllegalStateException if there is no such resource
     * @throws UncheckedIOException  if it cannot be read
     */
    public static String load(String path) {
        // The path is resolved by the class loader, so it is relative to the classpath root and
        // has no leading slash.
        try (InputStream stream = ChaosGpuShaderSources.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing shader source " + path);
            }
            // Decoded as UTF-8 whatever the platform's default charset is.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read shader source " + path, e);
        }
    }
}
