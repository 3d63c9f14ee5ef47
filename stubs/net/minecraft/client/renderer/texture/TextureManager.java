// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. A shell: the game loads textures; here
// a texture the host registered keeps its GL name, and any other is GL's default texture (name 0).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        // Unlike the game, a replaced texture is not closed.
        textures.put(location, texture);
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, ignored -> new AbstractTexture() { });
    }
}
