package dev.fentanix.chaoslib.common.engine;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedLegacyBackend;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.lwjgl.system.Configuration;

/** The same blocks on a GPU without OpenGL 4.3: the legacy backend draws them. */
class RetainedBlockLegacyRenderTest extends RetainedBlockRenderTest {
    @BeforeAll
    static void start() {
        Configuration.OPENGL_MAXVERSION.set("4.2");
        RetainedBlockRenderTest.start();
    }

    @AfterEach
    void drewThroughTheLegacyBackend() {
        assertInstanceOf(ChaosRetainedLegacyBackend.class, ChaosEngine.getBlockBackend());
    }
}
