// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls. The lightmap's GL texture is the
// host's; turning the light layer on binds it as shader texture 2, as the game does.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class LightTexture {
    private int textureId;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void turnOnLightLayer() {
        RenderSystem.setShaderTexture(2, textureId);
    }

    public void turnOffLightLayer() {
        RenderSystem.setShaderTexture(2, 0);
    }
}
