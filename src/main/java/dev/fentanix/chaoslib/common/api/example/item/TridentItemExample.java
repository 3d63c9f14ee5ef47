/*
 * Charging starts in use, which refuses a stack on its last point of durability; releaseUsing then
 * measures the charge time and, on the server, wears the stack and spawns the projectile.
 */
package dev.fentanix.chaoslib.common.api.example.item;

import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The example trident: held like a spear while charging, and thrown as a {@link TridentProjectileExample} when released
 * after at least ten ticks, as the vanilla trident is. A throw wears the item by one.
 */
public class TridentItemExample extends Item {
    private static final int MIN_CHARGE_TICKS = 10;
    private static final float THROW_VELOCITY = 2.5F;

    public TridentItemExample(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // The very long duration keeps the item in use until the player releases it, so the charge
        // time is this value minus the remaining ticks.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // With damage at max minus one, the single point a throw wears would use the item up.
        if (stack.getDamageValue() >= stack.getMaxDamage() - 1) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) {
        // Released with 71991 ticks left, the charge is 9 ticks and nothing happens; with 71990
        // left it is 10 and the throw goes ahead.
        if (!(user instanceof Player player) || getUseDuration(stack, user) - remainingUseTicks < MIN_CHARGE_TICKS) {
            return;
        }
        if (!level.isClientSide()) {
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
            // The copy is taken after the wear, so the projectile carries the worn damage value.
            TridentProjectileExample trident = new TridentProjectileExample(level, player, stack.copy());
            trident.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, THROW_VELOCITY, 1.0F);
            level.addFreshEntity(trident);
        }
    }
}
