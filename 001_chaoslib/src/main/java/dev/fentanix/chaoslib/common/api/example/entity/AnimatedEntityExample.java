/*
 * Defines a mob that carries one boolean flag, ACTIVE. The flag is registered with a default of
 * false and read and written through isActive and setActive. Player interaction toggles it only on
 * the side where field_9236 is false. It is stored under the "Active" tag key and read back from
 * it, so it survives saving. Goals registered in method_5959 drive the mob's own behaviour.
 */
package dev.fentanix.chaoslib.common.api.example.entity;

import dev.fentanix.chaoslib.common.engine.entity.ChaosRetainedEntity;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1394;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * Minimal entity example: simple player interaction and a synced, saved state flag.
 * Use this when you only need gameplay behavior.
 */
public class AnimatedEntityExample extends class_1314 implements ChaosRetainedEntity {
    /**
     * The same key is used for the default, the reads and the writes, so all three refer to one
     * tracked entry.
     */
    private static final class_2940<Boolean> ACTIVE = class_2945.method_12791(AnimatedEntityExample.class, class_2943.field_13323);

    public AnimatedEntityExample(class_1299<? extends class_1314> type, class_1937 level) {
        super(type, level);
        this.method_5971();
    }

    public static class_5132.class_5133 createAttributes() {
        // Attributes define the entity's default stats.
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 40.0D)
                .method_26868(class_5134.field_23719, 0.2D)
                .method_26868(class_5134.field_23718, 1.0D);
    }

    @Override
    protected void method_5959() {
        // Goals describe this entity's simple behavior when players are not interacting with it directly.
        this.field_6201.method_6277(0, new class_1347(this));
        this.field_6201.method_6277(4, new class_1394(this, 0.7D));
        this.field_6201.method_6277(6, new class_1361(this, class_1657.class, 10.0F));
        this.field_6201.method_6277(7, new class_1376(this));
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        // Calling super first keeps the inherited entries, then ACTIVE starts as false, so a new
        // or unsaved entity reads as inactive.
        builder.method_56912(ACTIVE, Boolean.FALSE);
    }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // This tiny interaction flips the synced active flag on the server.
        if (!this.method_37908().field_9236) {
            // Flipping only where field_9236 is false means each interaction toggles the flag
            // once, not once per side.
            this.setActive(!this.isActive());
        }

        return class_1269.method_29236(this.method_37908().field_9236);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        this.setActive(tag.method_10577("Active"));
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10556("Active", this.isActive());
    }

    public boolean isActive() {
        return this.field_6011.method_12789(ACTIVE);
    }

    public void setActive(boolean active) {
        this.field_6011.method_12778(ACTIVE, active);
    }
}
