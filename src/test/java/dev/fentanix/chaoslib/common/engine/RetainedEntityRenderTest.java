/*
 * Checks which client entities the renderer draws. A dragon floating ahead of the camera covers
 * many pixels. Turning the camera round, or moving it 300 blocks back, shows nothing. After the
 * dragon is removed, a trident close ahead must cover some pixels but fewer than the dragon did.
 * The game and renderer are static, so each draw sees every entity still in the client level.
 */
package dev.fentanix.chaoslib.common.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentanix.chaoslib.common.api.example.entity.DragonMobExample;
import dev.fentanix.chaoslib.common.api.example.entity.TridentProjectileExample;
import dev.fentanix.chaoslib.host.HostRenderer;
import dev.fentanix.chaoslib.testing.TestGame;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RetainedEntityRenderTest {
    private static final TestGame GAME = new TestGame();
    private static final HostRenderer renderer = GAME.renderer;

    /** Client ticks and frames until the engine has drawn the client's entities once; returns the covered pixels. */
    private static int draw(Vec3 eye, float yRot) {
        // Two rounds of frame then client tick run before the final frame whose coverage is
        // returned.
        for (int i = 0; i < 2; i++) {
            renderer.frame(eye, yRot, 0.0F, 1.0F);
            GAME.clientLevel.tick();
        }
        renderer.frame(eye, yRot, 0.0F, 1.0F);
        return renderer.gl.coveredPixels();
    }

    @Test
    void retainedEntitiesInViewAreDrawnAndOthersAreNot() {
        DragonMobExample dragon = GAME.dragonType.get().create(GAME.clientLevel);
        dragon.setNoGravity(true);
        // With no gravity, the dragon stays at y 10 through the client ticks, 1 below the eye and
        // 6 ahead in z.
        GAME.spawn(dragon, 0.0, 10.0, 6.0);
        Vec3 eye = new Vec3(0.0, 11.0, 0.0);

        int facing = draw(eye, 0.0F);
        assertTrue(facing > 500, "the dragon covers the view in front of the camera: " + facing);
        assertEquals(0, draw(eye, 180.0F), "nothing is drawn behind the camera");
        // Same yaw, but 300 back in z puts the dragon 306 away.
        assertEquals(0, draw(new Vec3(0.0, 11.0, -300.0), 0.0F), "nothing is drawn beyond the render distance");

        GAME.clientLevel.removeEntity(dragon.getId(), Entity.RemovalReason.DISCARDED);
        TridentProjectileExample trident = GAME.tridentType.get().create(GAME.clientLevel);
        trident.setNoGravity(true);
        // Spawned 1.5 ahead at eye height, so it is in view but smaller on screen than the dragon.
        GAME.spawn(trident, 0.0, 11.0, 1.5);
        int tridentPixels = draw(eye, 0.0F);
        assertTrue(tridentPixels > 0 && tridentPixels < facing, "the trident alone is drawn once the dragon left: " + tridentPixels);
    }
}
