// Stand-in for Blaze3D (Minecraft 1.21.1, Mojang names): only the members ChaosLib calls.
package com.mojang.blaze3d.shaders;

/** How fog distance is measured. */
public enum FogShape {
    SPHERE(0),
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
