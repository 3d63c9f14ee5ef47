// Stand-in for Minecraft 1.21.1 (Mojang names): the entity renderer dispatcher, which draws entities and the debug
// hitboxes. The renderer is not rebuilt; ChaosLib only names the class as a mixin target.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
