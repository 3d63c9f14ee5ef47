// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.client.renderer.texture;

/** A texture the game has loaded, known by its GL name. */
public abstract class AbstractTexture {
    protected int id;

    /**
     * Unlike the game, gives 0 until set instead of creating a GL texture.
     */
    public int getId() {
        return id;
    }
}
