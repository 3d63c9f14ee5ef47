/*
 * Checks that retained blocks and retained block entities are drawn only while they exist on the
 * client. A one-time setup builds a TestGame and registers two blocks. One is a block whose
 * appearance is an animated model. The other is a block that creates a carrier block entity, whose
 * type is registered against that block and given a retained renderer. Each test places its block
 * on the server, sends the chunk and renders from three blocks away. It then sets air on both the
 * server and client levels and renders again, comparing covered pixel counts.
 */
package dev.fentanix.chaoslib.common.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.model.AnimatedEntityModelExample;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntity;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlockEntityRenderers;
import dev.fentanix.chaoslib.common.engine.render.ChaosMaterial;
import dev.fentanix.chaoslib.common.engine.render.ChaosRenderPass;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedBlockEntityRenderer;
import dev.fentanix.chaoslib.common.engine.render.ChaosRetainedDefinition;
import dev.fentanix.chaoslib.common.engine.render.SimpleChaosRenderPose;
import dev.fentanix.chaoslib.common.platform.Services;
import dev.fentanix.chaoslib.host.HostRenderer;
import dev.fentanix.chaoslib.testing.TestGame;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Retained blocks and block entities reach the screen when their chunk arrives and leave it when they are broken. */
class RetainedBlockRenderTest {
    static final ResourceLocation MODEL = ChaosLib.id("geo/example_volume_chest.geo.json");
    static final ResourceLocation TEXTURE = ChaosLib.id("textures/block/example_volume_chest.png");
    /**
     * Shared by both tests and assigned once in start().
     */
    static TestGame game;
    static HostRenderer renderer;
    static Supplier<Block> volume;
    static Supplier<Block> carrier;

    /**
     * A plain block tagged ChaosRetainedBlock, whose only behaviour is the appearance it returns
     * for a state.
     */
    static final class VolumeBlock extends Block implements ChaosRetainedBlock {
        VolumeBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public ChaosRetainedAppearance getVolumeAppearance(BlockState state) {
            // Every state gets the same animated appearance: the chest model and texture, the lid
            // clip named inside the animation file, and 1.0F as the last argument.
            return ChaosRetainedAppearance.animated(MODEL, TEXTURE, ChaosLib.id("animations/example_volume_chest.animation.json"),
                    "animation.example_volume_chest.lid", 1.0F);
        }
    }

    /**
     * A block entity with no data of its own, tagged ChaosRetainedBlockEntity and drawn by
     * CarrierRenderer once start() has registered it.
     */
    static final class Carrier extends BlockEntity implements ChaosRetainedBlockEntity {
        /**
         * Set in start() after registration; the constructor reads it, so a Carrier created before
         * start() would hand a null type to BlockEntity.
         */
        static BlockEntityType<Carrier> type;

        Carrier(BlockPos pos, BlockState state) {
            super(type, pos, state);
        }
    }

    /**
     * Through EntityBlock, placing this block gives its position a new Carrier.
     */
    static final class CarrierBlock extends Block implements EntityBlock {
        CarrierBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Carrier(pos, state);
        }
    }

    static final class CarrierRenderer extends ChaosRetainedBlockEntityRenderer<Carrier, Boolean> {
        @Override
        protected ChaosRetainedDefinition<Carrier, Boolean> define() {
            // Uses the example animated entity model, a render state that is always true, a pose
            // built from two nulls, and one ChaosRenderPass.always pass named body using the
            // example texture with the cutout material.
            return ChaosRetainedDefinition.<Carrier, Boolean>builder(AnimatedEntityModelExample.INSTANCE).state(carrier -> true)
                    .pose(state -> new SimpleChaosRenderPose(null, null))
                    .pass(ChaosRenderPass.always("body", ChaosMaterial.cutout(AnimatedEntityModelExample.TEXTURE))).build();
        }
    }

    @BeforeAll
    static void start() {
        game = new TestGame();
        renderer = game.renderer;
        volume = Services.REGISTRATION.registerBlock(ChaosLib.id("test_chest_volume"), VolumeBlock::new);
        carrier = Services.REGISTRATION.registerBlock(ChaosLib.id("test_carrier"), CarrierBlock::new);
        Carrier.type = Services.REGISTRATION.registerBlockEntityType(ChaosLib.id("test_carrier"), Carrier::new, carrier).get();
        ChaosRetainedBlockEntityRenderers.register(Carrier.type, new CarrierRenderer());
    }

    /** A few frames looking south at {@code pos} from three blocks away; the covered pixels of the last. */
    static int look(BlockPos pos) {
        // The eye is level with the block's centre and 2.5 below its corner in z, so it is 3 from
        // the centre; with yaw 0 it faces +z onto the block.
        Vec3 eye = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() - 2.5);
        // Three frames are drawn before the count is read, and only the last one's coverage is
        // returned.
        for (int i = 0; i < 3; i++) {
            renderer.frame(eye, 0.0F, 0.0F, 1.0F);
        }
        return renderer.gl.coveredPixels();
    }

    /** Places {@code block} on the server, sends its chunk, and breaks it again on both sides; the covered pixels before and after. */
    static int[] placeAndBreak(BlockPos pos, Block block) {
        // UPDATE_ALL on the server level; for CarrierBlock this also creates the Carrier through
        // newBlockEntity.
        game.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        // The client level learns of the block only from this chunk, so the first look shows
        // whether arrival alone makes it drawn.
        game.sendChunk(pos);
        int placed = look(pos);
        // Air is set on the server and then directly on the client level with no second chunk, so
        // the client sees the removal through its own setBlock.
        game.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        game.clientLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        int broken = look(pos);
        return new int[] {placed, broken};
    }

    @Test
    void aRetainedBlockIsDrawnOnceItsChunkArrivesUntilItIsBroken() {
        // Each test uses its own position in the shared game, x 3 here and x 40 in the next.
        int[] covered = placeAndBreak(new BlockPos(3, 4, 5), volume.get());
        // More than 500 covered pixels counts as drawn; after breaking, the count must be exactly
        // 0.
        assertTrue(covered[0] > 500, "the block is drawn: " + covered[0]);
        assertEquals(0, covered[1], "the broken block is gone");
    }

    @Test
    void aRetainedBlockEntityIsDrawnUntilItIsRemoved() {
        int[] covered = placeAndBreak(new BlockPos(40, 4, 5), carrier.get());
        assertTrue(covered[0] > 500, "the block entity is drawn: " + covered[0]);
        assertEquals(0, covered[1], "the removed block entity is gone");
    }
}
