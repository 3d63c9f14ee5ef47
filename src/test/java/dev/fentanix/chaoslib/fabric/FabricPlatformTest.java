/*
 * Tests the Fabric implementations of the platform services. The first test covers registration:
 * an entity type, a block, a block entity type, default attributes and a deferred renderer
 * registration, each checked against the game registries. The second covers client hooks: the
 * service's listeners must fire from Fabric's world render, core shader, resource reload and HUD
 * events. It checks that the right values are forwarded, in the order the events fire.
 */
package dev.fentanix.chaoslib.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.platform.Services;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderContext;
import dev.fentanix.chaoslib.common.platform.render.ChaosWorldRenderStage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class FabricPlatformTest {
    /**
     * A bare living entity, there only to give the registration calls an entity type.
     */
    static final class Critter extends LivingEntity {
        Critter(EntityType<Critter> type, Level level) {
            super(type, level);
        }
    }

    /**
     * A bare block entity for the block entity type registration.
     */
    static final class Crate extends BlockEntity {
        Crate(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }
    }

    @Test
    void gameObjectsAreRegisteredWithTheLoader() {
        ResourceLocation critterId = ChaosLib.id("critter");
        Supplier<EntityType<Critter>> critter = Services.REGISTRATION.registerEntityType(critterId,
                () -> EntityType.Builder.of(Critter::new, MobCategory.CREATURE).sized(1.0F, 2.0F).build("critter"));
        Supplier<Block> crateBlock = Services.REGISTRATION.registerBlock(ChaosLib.id("crate"), () -> new Block(BlockBehaviour.Properties.of()));
        // A one-element array lets the factory lambda read the supplier that is being assigned;
        // crate[0] is read only when create() runs, after the assignment.
        Supplier<BlockEntityType<Crate>>[] crate = new Supplier[1];
        crate[0] = Services.REGISTRATION.registerBlockEntityType(ChaosLib.id("crate"), (pos, state) -> new Crate(crate[0].get(), pos, state), crateBlock);
        AttributeSupplier attributes = AttributeSupplier.builder().build();
        Services.REGISTRATION.registerAttributes(critter, () -> attributes);
        EntityRendererProvider<Critter> renderer = context -> null;
        List<String> renderersRegistered = new ArrayList<>();
        // Renderer registration runs inside the callback, and the list records that the callback
        // ran before the registry is checked.
        Services.REGISTRATION.onRegisterRenderers(() -> {
            Services.REGISTRATION.registerEntityRenderer(critter, renderer);
            renderersRegistered.add("critter");
        });

        // The supplier and the game registry must return the same instance.
        assertSame(critter.get(), BuiltInRegistries.ENTITY_TYPE.get(critterId));
        assertEquals(2.0F, critter.get().getHeight());
        assertSame(crateBlock.get(), BuiltInRegistries.BLOCK.get(ChaosLib.id("crate")));
        Crate placed = crate[0].get().create(new BlockPos(1, 2, 3), crateBlock.get().defaultBlockState());
        assertSame(crate[0].get(), placed.getType());
        // The block entity type accepts the crate block's default state, since that block was
        // passed at registration.
        assertEquals(true, crate[0].get().isValid(crateBlock.get().defaultBlockState()));
        assertSame(attributes, DefaultAttributes.getSupplier(critter.get()));
        assertEquals(List.of("critter"), renderersRegistered);
        assertSame(renderer, EntityRendererRegistry.get(critter.get()));
        // Registering the "crate" block id a second time throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Services.REGISTRATION.registerBlock(ChaosLib.id("crate"), () -> new Block(BlockBehaviour.Properties.of())));
    }

    @Test
    void clientHooksFireFromTheLoaderEvents() throws Exception {
        Minecraft client = new Minecraft();
        List<ChaosWorldRenderContext> stages = new ArrayList<>();
        Services.RENDER_EVENTS.registerWorldRenderStageListener(stages::add);
        Camera camera = new Camera();
        PoseStack poseStack = new PoseStack();
        Matrix4f projection = new Matrix4f().perspective(1.2F, 1.5F, 0.05F, 512.0F);
        // A minimal render context giving a camera, a pose stack, a projection and a tick counter
        // whose partial tick is always 0.25.
        WorldRenderContext frame = new WorldRenderContext() {
            public Camera camera() { return camera; }
            public PoseStack matrixStack() { return poseStack; }
            public Matrix4f projectionMatrix() { return projection; }
            public DeltaTracker tickCounter() { return runsNormally -> 0.25F; }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(frame);
        WorldRenderEvents.BEFORE_DEBUG_RENDER.invoker().beforeDebugRender(frame);
        // AFTER_ENTITIES maps to the AFTER_ENTITIES stage and BEFORE_DEBUG_RENDER maps to
        // AFTER_BLOCK_ENTITIES; both contexts carry the same camera, stack, projection and 0.25
        // partial tick.
        assertEquals(List.of(new ChaosWorldRenderContext(ChaosWorldRenderStage.AFTER_ENTITIES, camera, poseStack, projection, 0.25F),
                new ChaosWorldRenderContext(ChaosWorldRenderStage.AFTER_BLOCK_ENTITIES, camera, poseStack, projection, 0.25F)), stages);

        List<Object> seen = new ArrayList<>();
        VertexFormat format = new VertexFormat();
        ShaderInstance loaded = new ShaderInstance();
        // The service passes this shader request to Fabric's callback, which records the id and
        // hands back the loaded instance; the service then forwards that instance to seen::add.
        Services.CLIENT_LIFECYCLE.onRegisterShaders(registry -> registry.register(ChaosLib.id("core/bones"), format, seen::add));
        CoreShaderRegistrationCallback.EVENT.invoker().registerShaders((id, vertexFormat, onLoaded) -> {
            seen.add(id);
            onLoaded.accept(loaded);
        });
        ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        Services.CLIENT_LIFECYCLE.onClientResourceReload(seen::add);
        // Reloading client resources fires the reload hook with the same resource manager.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(resources);
        GuiGraphics graphics = new GuiGraphics();
        Services.CLIENT_LIFECYCLE.registerDebugOverlay((g, timer) -> seen.add(List.of(g, timer)));
        // The HUD event passes its own 0.5 tick counter, but the overlay is expected to receive
        // the client's timer.
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, runsNormally -> 0.5F);
        // The expected order follows the order the events fired: shader id, loaded shader,
        // reloaded resources, then the overlay's graphics and timer.
        assertEquals(List.of(ChaosLib.id("core/bones"), loaded, resources, List.of(graphics, client.getTimer())), seen);
    }
}
