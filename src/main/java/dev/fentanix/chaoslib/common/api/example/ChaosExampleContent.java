/*
 * Holds the example entity types, blocks and item in static fields that setters fill and getters
 * read back. Each getter passes its field through one null check, so reading an example before its
 * setter has run fails with an IllegalStateException that names the example.
 */
package dev.fentanix.chaoslib.common.api.example;

import dev.fentanix.chaoslib.common.api.example.entity.AnimatedEntityExample;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.MultipartMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.example.item.TridentItemExample;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/**
 * The registered example content, published once registration is done. A getter throws if examples are disabled or
 * not yet published.
 */
public final class ChaosExampleContent {
    /**
     * Each field stays null until its setter runs; passing null to a setter puts it back in that
     * state, and the matching getter throws again.
     */
    private static EntityType<MultipartMobExample> multipartEntity;
    private static EntityType<DragonMobExample> dragonEntity;
    private static EntityType<AnimatedEntityExample> animatedEntity;
    private static Block volumeBlock;
    private static Block volumeChest;
    private static EntityType<TridentProjectileExample> tridentProjectile;
    private static TridentItemExample tridentItem;

    private ChaosExampleContent() {
    }

    /**
     * Returns value unchanged when it is non-null; name only shapes the message, so an unset
     * dragon field gives "Example dragon is not registered".
     */
    private static <T> T published(T value, String name) {
        if (value == null) throw new IllegalStateException("Example " + name + " is not registered");
        return value;
    }

    public static EntityType<MultipartMobExample> multipartEntity() {
        return published(multipartEntity, "multipart entity");
    }

    /**
     * Setters do no checks: a second call replaces the earlier value, and the getter then returns
     * the latest one.
     */
    public static void setMultipartEntity(EntityType<MultipartMobExample> type) {
        multipartEntity = type;
    }

    public static EntityType<DragonMobExample> dragonEntity() {
        return published(dragonEntity, "dragon");
    }

    public static void setDragonEntity(EntityType<DragonMobExample> type) {
        dragonEntity = type;
    }

    public static EntityType<AnimatedEntityExample> animatedEntity() {
        return published(animatedEntity, "animated entity");
    }

    public static void setAnimatedEntity(EntityType<AnimatedEntityExample> type) {
        animatedEntity = type;
    }

    public static Block volumeBlock() {
        return published(volumeBlock, "volume block");
    }

    public static void setVolumeBlock(Block block) {
        volumeBlock = block;
    }

    public static Block volumeChest() {
        return published(volumeChest, "volume chest");
    }

    public static void setVolumeChest(Block block) {
        volumeChest = block;
    }

    public static EntityType<TridentProjectileExample> tridentProjectile() {
        return published(tridentProjectile, "trident projectile");
    }

    public static void setTridentProjectile(EntityType<TridentProjectileExample> type) {
        tridentProjectile = type;
    }

    /**
     * Unlike the other getters, this returns the item instance itself rather than an EntityType or
     * a Block.
     */
    public static TridentItemExample tridentItem() {
        return published(tridentItem, "trident item");
    }

    public static void setTridentItem(TridentItemExample item) {
        tridentItem = item;
    }
}
