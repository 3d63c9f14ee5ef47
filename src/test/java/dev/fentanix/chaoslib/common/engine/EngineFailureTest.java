/*
 * Checks that an exception thrown during an engine frame turns the engine off instead of stopping
 * the game. A dragon is drawn first to show that rendering works. Then a block is placed whose
 * appearance names the model "geo/missing.geo.json", and its chunk is sent to the client. After
 * the next frame the block backend is gone, the engine is inactive, and later frames draw no
 * pixels at all.
 */
package dev.fentanix.chaoslib.common.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.ChaosLib;
import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedBlock;
import dev.fentanix.chaoslib.common.platform.Services;
import dev.fentanix.chaoslib.host.HostRenderer;
import dev.fentanix.chaoslib.testing.TestGame;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class EngineFailureTest {
    static final class MissingModelBlock extends Block implements ChaosRetainedBlock {
        MissingModelBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public ChaosRetainedAppearance getVolumeAppearance(BlockState state) {
            // Both the model and the texture location given here are the ones the test relies on
            // failing when the block is drawn.
            return ChaosRetainedAppearance.fixedPose(ChaosLib.id("geo/missing.geo.json"), ChaosLib.id("textures/block/missing.png"), 1.0F);
        }
    }

    @Test
    void aFailingFrameDisablesTheEngineInsteadOfTheGame() {
        TestGame game = new TestGame();
        Block broken = Services.REGISTRATION.registerBlock(ChaosLib.id("test_missing_model"), MissingModelBlock::new).get();
        HostRenderer renderer = game.renderer;
        Vec3 eye = new Vec3(0.5, 10.0, 0.5);
        DragonMobExample dragon = game.dragonType.get().create(game.clientLevel);
        // Without gravity the dragon stays where it spawns, so it remains inside the frames drawn
        // from eye.
        dragon.setNoGravity(true);
        game.spawn(dragon, 0.5, 9.0, 6.0);
        // A frame, a client tick and a second frame are run before the assertion that the dragon
        // covers pixels.
        renderer.frame(eye, 0.0F, 0.0F, 1.0F);
        game.clientLevel.tick();
        renderer.frame(eye, 0.0F, 0.0F, 1.0F);
        assertTrue(renderer.gl.coveredPixels() > 0, "the dragon is drawn");

        BlockPos pos = new BlockPos(0, 4, 3);
        // Placed on the server level and sent to the client, so the block only reaches the engine
        // on the frame that follows.
        game.level.setBlock(pos, broken.defaultBlockState(), Block.UPDATE_ALL);
        game.sendChunk(pos);
        renderer.frame(eye, 0.0F, 0.0F, 1.0F);

        // The failing frame leaves no block backend and an inactive engine.
        assertNull(ChaosEngine.getBlockBackend());
        assertFalse(ChaosEngine.isActive());
        game.clientLevel.tick();
        renderer.frame(eye, 0.0F, 0.0F, 1.0F);
        assertEquals(0, renderer.gl.coveredPixels(), "the disabled engine draws nothing, not even the dragon");
    }
}
