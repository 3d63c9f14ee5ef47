// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. A shell: the game's shader loading
// is not rebuilt: it compiles no program and binds no samplers, and its uniforms keep the values set on them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

import org.jetbrains.annotations.Nullable;

/** A loaded core shader program. */
public class ShaderInstance {
    @Nullable public final Uniform MODEL_VIEW_MATRIX = new Uniform();
    @Nullable public final Uniform PROJECTION_MATRIX = new Uniform();
    @Nullable public final Uniform TEXTURE_MATRIX = new Uniform();
    @Nullable public final Uniform SCREEN_SIZE = new Uniform();
    @Nullable public final Uniform COLOR_MODULATOR = new Uniform();
    @Nullable public final Uniform FOG_START = new Uniform();
    @Nullable public final Uniform FOG_END = new Uniform();
    @Nullable public final Uniform FOG_COLOR = new Uniform();
    @Nullable public final Uniform FOG_SHAPE = new Uniform();
    @Nullable public final Uniform LINE_WIDTH = new Uniform();
    @Nullable public final Uniform GAME_TIME = new Uniform();
    @Nullable public final Uniform CHUNK_OFFSET = new Uniform();
    /** The GL program; the stand-in compiles none. */
    public int getId() {
        return 0;
    }

    public void setSampler(String name, Object texture) {
    }

    public void apply() {
    }

    public void clear() {
    }
}
