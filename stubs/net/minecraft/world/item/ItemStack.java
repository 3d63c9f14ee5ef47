// Stand-in for Minecraft 1.21.1 (Mojang names): only the members ChaosLib calls.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** A number of one item, with its wear and data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Set<DataComponentType<?>> components = new HashSet<>();
    private boolean enchanted;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public int getMaxStackSize() {
        return item == null ? 1 : item.getDefaultMaxStackSize();
    }

    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = copy();
        copy.count = newCount;
        return copy;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public int getMaxDamage() {
        return item == null ? 0 : item.getDefaultMaxDamage();
    }

    /** Wears the stack by {@code amount}; a worn-out stack breaks. */
    public void hurtAndBreak(int amount, LivingEntity user, EquipmentSlot slot) {
        // The user and slot are ignored: unlike Minecraft, a creative user's stack still wears,
        // and there is no Unbreaking or break callback.
        if (getMaxDamage() <= 0) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.addAll(components);
        copy.enchanted = enchanted;
        return copy;
    }

    public boolean has(DataComponentType<?> type) {
        return components.contains(type);
    }

    /**
     * Always false here, since nothing sets the flag; Minecraft checks the stack's enchantments.
     */
    public boolean isEnchanted() {
        return enchanted;
    }
}
