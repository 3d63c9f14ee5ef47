/*
 * Registers the optional example content through the platform registration service: three creature
 * entity types, one projectile type, two blocks with block items and a trident item. The returned
 * suppliers are kept in static fields. register fills those fields. publish resolves them and
 * hands the objects to ChaosExampleContent. The client-only registerRenderers binds renderers to
 * the entity types. Both later methods read fields that only register assigns, so register must
 * run first.
 */
package dev.fentanix.chaoslib.common.init;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.ChaosExampleContent;
import dev.fentanix.chaoslib.common.api.example.block.RetainedBlockExample;
import dev.fentanix.chaoslib.common.api.example.block.VolumeChestBlockExample;
import dev.fentanix.chaoslib.common.api.example.entity.AnimatedEntityExample;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.MultipartMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.example.item.TridentItemExample;
import dev.fentanix.chaoslib.common.api.example.renderer.AnimatedEntityRetainedRenderer;
import dev.fentanix.chaoslib.common.api.example.renderer.DragonMobRetainedRenderer;
import dev.fentanix.chaoslib.common.api.example.renderer.MultipartMobRetainedRenderer;
import dev.fentanix.chaoslib.common.api.example.renderer.TridentProjectileRetainedRenderer;
import dev.fentanix.chaoslib.common.config.ChaosLibCommonConfig;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityDispatcher;
import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntityRenderers;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.platform.Services;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class ChaosExampleRegistrations {
    /**
     * These fields stay null until register runs, and nothing here checks them, so publish and
     * registerRenderers rely on register having been called first.
     */
    private static Supplier<EntityType<MultipartMobExample>> multipartEntity;
    private static Supplier<EntityType<DragonMobExample>> dragonEntity;
    private static Supplier<EntityType<TridentProjectileExample>> tridentProjectile;
    private static Supplier<TridentItemExample> tridentItem;
    private static Supplier<EntityType<AnimatedEntityExample>> animatedEntity;
    private static Supplier<Block> volumeBlock;
    private static Supplier<Block> volumeChest;

    private ChaosExampleRegistrations() {
    }

    public static void register() {
        // sized gives the hitbox width and height in blocks, and clientTrackingRange is in chunks.
        // The builder runs inside a supplier, so the platform decides when the type is actually
        // built.
        multipartEntity = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_multipart_entity"),
                () -> EntityType.Builder.of(MultipartMobExample::new, MobCategory.CREATURE)
                        .sized(0.9F, 1.9F)
                        .clientTrackingRange(10)
                        .build("example_multipart_entity"));
        dragonEntity = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_dragon"),
                () -> EntityType.Builder.of(DragonMobExample::new, MobCategory.CREATURE)
                        .sized(1.6F, 1.4F)
                        .clientTrackingRange(12)
                        .build("example_dragon"));
        animatedEntity = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_animated_entity"),
                () -> EntityType.Builder.of(AnimatedEntityExample::new, MobCategory.CREATURE)
                        .sized(0.8F, 1.6F)
                        .clientTrackingRange(10)
                        .build("example_animated_entity"));
        // noOcclusion stops this block from culling its neighbours' faces. The chest registered
        // below leaves it out and keeps normal occlusion.
        volumeBlock = Services.REGISTRATION.registerBlock(
                ChaosLib.id("example_volume_block"),
                () -> new RetainedBlockExample(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.STONE)
                        .strength(3.0F)
                        .sound(SoundType.STONE)
                        .noOcclusion()));
        // The block item reuses the block's id and calls volumeBlock.get() only when its own
        // supplier is resolved. That call reads the field assigned just above.
        Services.REGISTRATION.registerItem(
                ChaosLib.id("example_volume_block"),
                () -> new BlockItem(volumeBlock.get(), new Item.Properties()));
        volumeChest = Services.REGISTRATION.registerBlock(
                ChaosLib.id("example_volume_chest"),
                () -> new VolumeChestBlockExample(BlockBehaviour.Properties.of()
                        .mapColor(MapColor.WOOD)
                        .strength(2.5F)
                        .sound(SoundType.WOOD)));
        Services.REGISTRATION.registerItem(
                ChaosLib.id("example_volume_chest"),
                () -> new BlockItem(volumeChest.get(), new Item.Properties()));
        // The explicit type witness fixes the builder's generic type for the projectile. MISC
        // keeps it out of mob spawning categories. updateInterval(20) sends position updates every
        // 20 ticks, within a 4-chunk tracking range.
        tridentProjectile = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_trident_projectile"),
                () -> EntityType.Builder.<TridentProjectileExample>of(TridentProjectileExample::new, MobCategory.MISC)
                        .sized(0.5F, 0.5F)
                        .clientTrackingRange(4)
                        .updateInterval(20)
                        .build("example_trident_projectile"));
        // The trident cannot stack and takes 250 uses of damage before breaking.
        tridentItem = Services.REGISTRATION.registerItem(
                ChaosLib.id("example_trident"),
                () -> new TridentItemExample(new Item.Properties().stacksTo(1).durability(250)));
        // Attributes are registered only for the three living example entities, not the
        // projectile. Each attribute set is built lazily by its supplier.
        Services.REGISTRATION.registerAttributes(multipartEntity,
                () -> MultipartMobExample.createAttributes().build());
        Services.REGISTRATION.registerAttributes(dragonEntity,
                () -> DragonMobExample.createAttributes().build());
        Services.REGISTRATION.registerAttributes(animatedEntity,
                () -> AnimatedEntityExample.createAttributes().build());
    }

    /**
     * Resolves every registered supplier and publishes the results to ChaosExampleContent. The
     * config guard matches the one that gates register in ChaosLibBootstrap.init, so the suppliers
     * are only read when register has run under the same flag.
     */
    public static void publish() {
        if (!ChaosLibCommonConfig.examplesEnabled()) {
            return;
        }
        ChaosExampleContent.setMultipartEntity(multipartEntity.get());
        ChaosExampleContent.setDragonEntity(dragonEntity.get());
        ChaosExampleContent.setAnimatedEntity(animatedEntity.get());
        ChaosExampleContent.setVolumeBlock(volumeBlock.get());
        ChaosExampleContent.setVolumeChest(volumeChest.get());
        ChaosExampleContent.setTridentProjectile(tridentProjectile.get());
        ChaosExampleContent.setTridentItem(tridentItem.get());
    }


    /**
     * Client-only renderer setup in two parts: a callback that maps each entity type to its
     * retained renderer, and a per-type registration of ChaosRetainedEntityDispatcher as the
     * entity renderer.
     */
    @ClientOnly
    public static void registerRenderers() {
        // The supplier get() calls sit inside the callback, so the entity types are resolved only
        // when the platform fires the renderer-registration event, not when this method runs.
        Services.REGISTRATION.onRegisterRenderers(() -> {
            ChaosRetainedEntityRenderers.register(multipartEntity.get(),
                    new MultipartMobRetainedRenderer());
            ChaosRetainedEntityRenderers.register(dragonEntity.get(),
                    new DragonMobRetainedRenderer());
            ChaosRetainedEntityRenderers.register(animatedEntity.get(),
                    new AnimatedEntityRetainedRenderer());
            ChaosRetainedEntityRenderers.register(tridentProjectile.get(),
                    new TridentProjectileRetainedRenderer());
        });
        // Each of the four entity types gets a ChaosRetainedEntityDispatcher as its renderer.
        // Those dispatchers sit alongside the retained renderers registered for the same types in
        // the callback above.
        Services.REGISTRATION.registerEntityRenderer(multipartEntity,
                ChaosRetainedEntityDispatcher::new);
        Services.REGISTRATION.registerEntityRenderer(dragonEntity,
                ChaosRetainedEntityDispatcher::new);
        Services.REGISTRATION.registerEntityRenderer(animatedEntity,
                ChaosRetainedEntityDispatcher::new);
        Services.REGISTRATION.registerEntityRenderer(tridentProjectile,
                ChaosRetainedEntityDispatcher::new);
    }
}
