/*
 * Runs every test inherited from RetainedBlockRenderTest with OpenGL capped at version 4.2, where
 * the legacy block backend is chosen. It adds a test that forces CPU skinning for one object
 * through its config override and checks that the block is still drawn. After each test, inherited
 * ones included, it asserts that the block backend is the legacy one.
 */
package dev.fentanix.chaoslib.common.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.compat.sodium.ChaosSodiumGpuSkinningMode;
import dev.fentanix.chaoslib.common.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.common.config.ChaosLibObjectOverride;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedLegacyBackend;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuAnimationPoseStorage;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuRuntimePolicy;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.Configuration;

/** The same blocks on a GPU without OpenGL 4.3: the legacy backend draws them. */
class RetainedBlockLegacyRenderTest extends RetainedBlockRenderTest {
    @BeforeAll
    static void start() {
        // Set before the parent's setup runs, so the cap is in force when GL and the engine start.
        Configuration.OPENGL_MAXVERSION.set("4.2");
        // This static method hides the parent's method of the same name, which JUnit then no
        // longer runs by itself, so it is called here.
        RetainedBlockRenderTest.start();
    }

    @Test
    void refusedGpuPosesAreStreamedFromTheCpuAndStillDrawn() {
        ChaosLibObjectOverride cpu = ChaosLibClientConfig.get().getOrCreateObjectOverride("chaoslib:test_chest_volume");
        cpu.enabled = true;
        cpu.gpuSkinningMode = ChaosSodiumGpuSkinningMode.CPU;
        // Re-reads the policy, so the CPU override takes effect and poses stop being GPU resident.
        ChaosGpuRuntimePolicy.initialize();
        assertFalse(ChaosGpuAnimationPoseStorage.isGpuResident());
        // Uses the parent's helper to place and then break a block; covered[0] is the pixel count
        // taken while the block was in place.
        int[] covered = placeAndBreak(new BlockPos(-40, 4, 5), volume.get());
        assertTrue(covered[0] > 500, "drawn from raw poses: " + covered[0]);
        // The config is shared, so the override is switched off and the policy re-read, returning
        // poses to GPU residency before the next test.
        cpu.enabled = false;
        ChaosGpuRuntimePolicy.initialize();
        assertTrue(ChaosGpuAnimationPoseStorage.isGpuResident());
    }

    @AfterEach
    void drewThroughTheLegacyBackend() {
        assertInstanceOf(ChaosRetainedLegacyBackend.class, ChaosEngine.getBlockBackend());
    }
}
