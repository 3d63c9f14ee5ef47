// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package com.mojang.blaze3d.vertex;

/** A stack of model transforms. */
public class PoseStack {
}
