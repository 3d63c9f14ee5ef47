// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package com.mojang.blaze3d.vertex;

/** The layout of one vertex. */
public class VertexFormat {
}
