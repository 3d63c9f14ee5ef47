package dev.fentanix.chaoslib.common.api.example.block;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A very simple custom block that uses the ChaosRetainedBlock API to show an animated model
 * instead of a regular block model.
 *
 * <p>When placing this block, the model faces the opposite direction of the placer.
 * The $FACING$ blockstate sets the orientation of the model in quarter turns.
 * </p>
 *
 * <p>To render another model you only need to:
 * <br>1. Replace `MODEL` / `TEXTURE` / `ANIMATION` / `CLIP` with your own values
 * <br>2. Change `APPEARANCE` if you want a different kind of appearance
 * <br>3. Adjust `BOUNDING_RADIUS` and the yaw steps taken from `FACING`
 */
public class RetainedBlockExample extends Block implements ChaosRetainedBlock {

    /**
     * Horizontal only, so FACING never holds UP or DOWN.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    private static final ResourceLocation MODEL = ChaosLib.id("geo/example_animated_entity.geo.json");
    private static final ResourceLocation TEXTURE = ChaosLib.id("textures/entity/example_animated_entity.png");
    private static final ResourceLocation ANIMATION = ChaosLib.id("animations/example_animated_entity.animation.json");
    private static final String CLIP = "animation.example_animated_entity.idle";
    /**
     * Passed to the appearance. The class doc says to adjust it when the model changes.
     */
    private static final float BOUNDING_RADIUS = 1.5f;

    /**
     * One appearance is shared by every state; only the yaw steps differ between states.
     */
    private static final ChaosRetainedAppearance APPEARANCE = ChaosRetainedAppearance.animated(
            MODEL, TEXTURE, ANIMATION, CLIP, BOUNDING_RADIUS
    );

    public RetainedBlockExample(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH, which gives yaw step 0.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The property must be added here; otherwise setting FACING in the constructor or at
        // placement throws IllegalArgumentException.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face the opposite direction of the placer
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    // Hide the regular block model
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public ChaosRetainedAppearance getVolumeAppearance(BlockState state) {
        return APPEARANCE;
    }

    @Override
    public int getVolumeYawSteps(BlockState state) {
        // Quarter turns from NORTH: WEST is 1, SOUTH is 2, EAST is 3, so the steps run north,
        // west, south, east.
        return switch (state.getValue(FACING)) {
            case EAST -> 3;
            case SOUTH -> 2;
            case WEST -> 1;
            default -> 0;
        };
    }
}
