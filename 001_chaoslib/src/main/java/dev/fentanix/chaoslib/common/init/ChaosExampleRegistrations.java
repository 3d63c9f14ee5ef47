/*
 * Registers the example mobs, projectile, blocks and items through the platform registration
 * service and keeps the returned suppliers in static fields. register must run before publish or
 * registerRenderers, because both call get() on those fields. publish passes the resolved objects
 * to ChaosExampleContent. registerRenderers pairs each example entity type with its retained
 * renderer and routes the platform renderer slot for that type to ChaosRetainedEntityDispatcher.
 * The bootstrap calls register and registerRenderers only when examples are enabled, and publish
 * checks the same flag.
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

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_3620;
import net.minecraft.class_4970;

/**
 * Registers and publishes example content.
 */
public final class ChaosExampleRegistrations {
    /**
     * These are assigned only in register and stay null until then. With examples disabled,
     * register is skipped and these fields stay null, so any get() on them would fail.
     */
    private static Supplier<class_1299<MultipartMobExample>> multipartEntity;
    private static Supplier<class_1299<DragonMobExample>> dragonEntity;
    private static Supplier<class_1299<TridentProjectileExample>> tridentProjectile;
    private static Supplier<TridentItemExample> tridentItem;
    private static Supplier<class_1299<AnimatedEntityExample>> animatedEntity;
    private static Supplier<class_2248> volumeBlock;
    private static Supplier<class_2248> volumeChest;

    private ChaosExampleRegistrations() {
    }

    /**
     * Registers the example entity types, blocks, items and entity attributes.
     */
    public static void register() {
        // The builder is given a constructor reference, so the entity instance is created later by
        // the type. It is not created here. method_17687 takes the hitbox width and height in
        // blocks (0.9 by 1.9 for this mob). method_27299 sets the tracking range. The string
        // passed to method_5905 matches the registry path.
        multipartEntity = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_multipart_entity"),
                () -> class_1299.class_1300.method_5903(MultipartMobExample::new, class_1311.field_6294)
                        .method_17687(0.9F, 1.9F)
                        .method_27299(10)
                        .method_5905("example_multipart_entity"));

        dragonEntity = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_dragon"),
                () -> class_1299.class_1300.method_5903(DragonMobExample::new, class_1311.field_6294)
                        .method_17687(1.6F, 1.4F)
                        .method_27299(12)
                        .method_5905("example_dragon"));

        animatedEntity = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_animated_entity"),
                () -> class_1299.class_1300.method_5903(AnimatedEntityExample::new, class_1311.field_6294)
                        .method_17687(0.8F, 1.6F)
                        .method_27299(10)
                        .method_5905("example_animated_entity"));

        // method_9632 with a single value of 3.0 sets hardness and blast resistance together.
        // method_22488 marks the block as not fully opaque.
        volumeBlock = Services.REGISTRATION.registerBlock(
                ChaosLib.id("example_volume_block"),
                () -> new RetainedBlockExample(class_4970.class_2251.method_9637()
                        .method_31710(class_3620.field_16023)
                        .method_9632(3.0F)
                        .method_9626(class_2498.field_11544)
                        .method_22488()));
        // The item supplier calls volumeBlock.get() only when the item is built. It therefore
        // needs the block registered just above, and must keep using this same supplier field.
        Services.REGISTRATION.registerItem(
                ChaosLib.id("example_volume_block"),
                () -> new class_1747(volumeBlock.get(), new class_1792.class_1793()));

        // The chest settings chain leaves out the method_22488 call that the volume block uses.
        // Its strength is 2.5.
        volumeChest = Services.REGISTRATION.registerBlock(
                ChaosLib.id("example_volume_chest"),
                () -> new VolumeChestBlockExample(class_4970.class_2251.method_9637().method_31710(class_3620.field_15996)
                        .method_9632(2.5F)
                        .method_9626(class_2498.field_11547)));
        Services.REGISTRATION.registerItem(
                ChaosLib.id("example_volume_chest"),
                () -> new class_1747(volumeChest.get(), new class_1792.class_1793()));

        // This is the only entity here with a method_27300 call, which sets a tracking update
        // interval of 20 ticks. Its tracking range of 4 is also the shortest.
        tridentProjectile = Services.REGISTRATION.registerEntityType(
                ChaosLib.id("example_trident_projectile"),
                () -> class_1299.class_1300.method_5903(TridentProjectileExample::new, class_1311.field_17715)
                        .method_17687(0.5F, 0.5F)
                        .method_27299(4)
                        .method_27300(20)
                        .method_5905("example_trident_projectile"));

        // The item stacks to 1 and has 250 durability.
        tridentItem = Services.REGISTRATION.registerItem(ChaosLib.id("example_trident"),
                () -> new TridentItemExample(new class_1792.class_1793().method_7889(1).method_7895(250)));

        // Only the three mob types get attribute containers, each built by method_26866 from its
        // own createAttributes builder. The trident projectile is given none.
        Services.REGISTRATION.registerAttributes(multipartEntity,
                () -> MultipartMobExample.createAttributes().method_26866());
        Services.REGISTRATION.registerAttributes(dragonEntity,
                () -> DragonMobExample.createAttributes().method_26866());
        Services.REGISTRATION.registerAttributes(animatedEntity,
                () -> AnimatedEntityExample.createAttributes().method_26866());
    }

    /**
     * Publishes the registered example handles to {@link ChaosExampleContent}; does nothing when examples are
     * disabled.
     */
    public static void publish() {
        // This uses the same flag that gates register in the bootstrap. The early return keeps the
        // get() calls below off the null fields left when register was skipped.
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
     * This runs on the client only. Inside the onRegisterRenderers callback, the entity-type
     * suppliers are resolved with get() and each type is mapped to its own retained renderer. The
     * platform renderer registrations below take the suppliers themselves. They point all four
     * types at ChaosRetainedEntityDispatcher, so a new example entity needs an entry in both
     * lists.
     */
    @ClientOnly
    public static void registerRenderers() {
        Services.REGISTRATION.onRegisterRenderers(() -> {
            ChaosRetainedEntityRenderers.register(multipartEntity.get(), new MultipartMobRetainedRenderer());
            ChaosRetainedEntityRenderers.register(dragonEntity.get(), new DragonMobRetainedRenderer());
            ChaosRetainedEntityRenderers.register(animatedEntity.get(), new AnimatedEntityRetainedRenderer());
            ChaosRetainedEntityRenderers.register(tridentProjectile.get(), new TridentProjectileRetainedRenderer());
        });

        Services.REGISTRATION.registerEntityRenderer(multipartEntity, ChaosRetainedEntityDispatcher::new);
        Services.REGISTRATION.registerEntityRenderer(dragonEntity, ChaosRetainedEntityDispatcher::new);
        Services.REGISTRATION.registerEntityRenderer(animatedEntity, ChaosRetainedEntityDispatcher::new);
        Services.REGISTRATION.registerEntityRenderer(tridentProjectile, ChaosRetainedEntityDispatcher::new);
    }
}
