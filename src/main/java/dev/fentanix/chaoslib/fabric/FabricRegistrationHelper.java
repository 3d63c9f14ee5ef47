/*
 * Registers content on Fabric eagerly. Each register method calls its supplier once, writes the
 * result into the matching built-in registry, and returns a supplier that just hands back that
 * registered instance. The attribute and renderer methods also resolve their suppliers
 * immediately, and onRegisterRenderers runs its task straight away.
 */
package dev.fentanix.chaoslib.fabric;

import dev.fentanix.chaoslib.common.platform.registry.ChaosBlockEntityFactory;
import dev.fentanix.chaoslib.common.platform.services.RegistrationHelper;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;

public final class FabricRegistrationHelper implements RegistrationHelper {
    @Override
    public <T extends Entity> Supplier<EntityType<T>> registerEntityType(ResourceLocation id, Supplier<EntityType<T>> type) {
        // type.get() is called exactly once here, and the returned supplier never builds a new
        // instance.
        EntityType<T> registered = Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type.get());
        return () -> registered;
    }

    @Override
    public <T extends Block> Supplier<T> registerBlock(ResourceLocation id, Supplier<T> block) {
        T registered = Registry.register(BuiltInRegistries.BLOCK, id, block.get());
        return () -> registered;
    }

    @Override
    public <T extends Item> Supplier<T> registerItem(ResourceLocation id, Supplier<T> item) {
        T registered = Registry.register(BuiltInRegistries.ITEM, id, item.get());
        return () -> registered;
    }

    @Override
    public <T extends BlockEntity> Supplier<BlockEntityType<T>> registerBlockEntityType(ResourceLocation id, ChaosBlockEntityFactory<T> factory, Supplier<Block> block) {
        // block.get() runs now, so the block must already exist before this call; factory::create
        // adapts the library's factory to Fabric's builder.
        BlockEntityType<T> registered = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                id,
                FabricBlockEntityTypeBuilder.create(factory::create, block.get()).build()
        );

        return () -> registered;
    }

    @Override
    public <T extends LivingEntity> void registerAttributes(Supplier<EntityType<T>> type, Supplier<AttributeSupplier> attributes) {
        // Both suppliers are read immediately, so the entity type supplier has to be resolvable at
        // this point.
        FabricDefaultAttributeRegistry.register(type.get(), attributes.get());
    }

    @Override
    public <T extends Entity> void registerEntityRenderer(Supplier<EntityType<T>> type, EntityRendererProvider<T> renderer) {
        EntityRendererRegistry.register(type.get(), renderer);
    }

    @Override
    public <T extends BlockEntity> void registerBlockEntityRenderer(Supplier<BlockEntityType<T>> type, BlockEntityRendererProvider<T> renderer) {
        BlockEntityRendererRegistry.register(type.get(), renderer);
    }

    @Override
    public void onRegisterRenderers(Runnable task) {
        // No event is waited for, so the task runs synchronously on the caller's thread before
        // this method returns.
        task.run();
    }
}
