// Stand-in for Blaze3D (Minecraft 1.21.1, Mojang names): the game window, here only its framebuffer size.
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * No GLFW window stands behind this stub; the size is two fields starting at 854 by 480.
     */
    private int width = 854;
    private int height = 480;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
