package dev.fentanix.chaoslib.common.api.example.block;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;

import net.minecraft.class_1750;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_4970;

/**
 * The living-volume block contract: a block whose every state is backed by
 * one animated {@link ChaosRetainedAppearance} and oriented by the block's
 * FACING.
 */
public class RetainedBlockExample extends class_2248 implements ChaosRetainedBlock {
    public static final class_2753 FACING = class_2741.field_12481;

    private static final class_2960 MODEL =
            ChaosLib.id("geo/example_animated_entity.geo.json");
    private static final class_2960 TEXTURE =
            ChaosLib.id("textures/entity/example_animated_entity.png");
    private static final class_2960 ANIMATION =
            ChaosLib.id("animations/example_animated_entity.animation.json");
    private static final String CLIP = "animation.example_animated_entity.idle";
    // Horizontal reach of the model from its origin.
    private static final float BOUNDING_RADIUS = 1.5f;

    /**
     * Built once and shared by every state and every instance of this block, since
     * getVolumeAppearance ignores its state argument.
     */
    private static final ChaosRetainedAppearance APPEARANCE =
            ChaosRetainedAppearance.animated(MODEL, TEXTURE, ANIMATION, CLIP, BOUNDING_RADIUS);

    public RetainedBlockExample(class_4970.class_2251 props) {
        super(props);
        // The default state's facing is field_11043, which the yaw switch maps to zero steps
        // through its default branch.
        this.method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // FACING has to be added here for the states to carry it; the constructor, placement and
        // yaw lookup all read or set it.
        builder.method_11667(FACING);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        return this.method_9564()
                .method_11657(FACING, context.method_8042().method_10153());
    }

    // The block is invisible — the living volume is its entire presentation.
    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    public ChaosRetainedAppearance getVolumeAppearance(class_2680 state) {
        return APPEARANCE;
    }

    // One appearance serves all four facings: the unrotated model is turned
    // by the returned number of 90° yaw steps.
    @Override
    public int getVolumeYawSteps(class_2680 state) {
        // Any facing not listed, including the default field_11043, takes no rotation.
        return switch (state.method_11654(FACING)) {
            case field_11035 -> 2;
            case field_11039 -> 1;
            case field_11034 -> 3;
            default -> 0;
        };
    }
}
