// Stand-in for Blaze3D (Minecraft 1.21.1, Mojang names): only the members ChaosLib calls.
package com.mojang.blaze3d.vertex;

/** The game's vertex layouts. */
public final class DefaultVertexFormat {
    /** Position, colour, texture, overlay, lightmap and normal: the layout of entity shaders. */
    public static final VertexFormat NEW_ENTITY = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
