package dev.fentanix.chaoslib.common.api.example;

import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.common.api.example.item.TridentItemExample;

import net.minecraft.world.entity.EntityType;

/**
 * The registered example content, published once registration is done. A getter throws if examples are disabled or
 * not yet published.
 */
public final class ChaosExampleContent {
    private static EntityType<TridentProjectileExample> tridentProjectile;
    private static TridentItemExample tridentItem;

    private ChaosExampleContent() {
    }

    private static <T> T published(T value, String name) {
        if (value == null) throw new IllegalStateException("Example " + name + " is not registered");
        return value;
    }

    public static EntityType<TridentProjectileExample> tridentProjectile() {
        return published(tridentProjectile, "trident projectile");
    }

    public static void setTridentProjectile(EntityType<TridentProjectileExample> type) {
        tridentProjectile = type;
    }

    public static TridentItemExample tridentItem() {
        return published(tridentItem, "trident item");
    }

    public static void setTridentItem(TridentItemExample item) {
        tridentItem = item;
    }
}
