package dev.fentanix.chaoslib.common.compat.sodium;

import dev.fentanix.chaoslib.common.config.ChaosLibClientConfig;
import dev.fentanix.chaoslib.common.engine.ChaosEngine;
import dev.fentanix.chaoslib.common.engine.block.ChaosEngineBlockScene;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedWorldIndex;
import dev.fentanix.chaoslib.common.engine.entity.ChaosEngineEntityScene;
import dev.fentanix.chaoslib.common.gpu.backend.ChaosGpuAnimationPoseStorage;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The engine's figures in the top left corner of the HUD, while {@code showDebugOverlay} is on. */
@ClientOnly
public final class ChaosSodiumDebugOverlay {
    private static final int MARGIN = 2;
    private static final int TEXT_COLOUR = 0xFFFFFFFF;

    private ChaosSodiumDebugOverlay() {
    }

    /**
     * Reads the switch every frame, so a reload of ChaosLibClientConfig takes effect on the next
     * frame. The delta tracker is not used.
     */
    public static void renderOverlay(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!ChaosLibClientConfig.get().showDebugOverlay) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        int y = MARGIN;
        for (String line : lines()) {
            graphics.drawString(minecraft.font, line, MARGIN, y, TEXT_COLOUR);
            // Lines are spaced by the font height plus one pixel.
            y += minecraft.font.lineHeight + 1;
        }
    }

    private static List<String> lines() {
        List<String> lines = new ArrayList<>();
        // With no block backend the engine is reported as idle, and no other figures are gathered.
        if (ChaosEngine.getBlockBackend() == null) {
            lines.add("ChaosEngine: idle");
            return lines;
        }
        ChaosEngineBlockScene blocks = ChaosEngine.getScene();
        // "retained" means a retained block scene exists, otherwise "legacy". ", disabled" is
        // appended while the engine is inactive.
        lines.add("ChaosEngine: " + (blocks != null ? "retained" : "legacy") + (ChaosEngine.isActive() ? "" : ", disabled"));
        ChaosEngineEntityScene entities = ChaosEngine.getEntityScene();
        // The entity, block and section lines appear only when their scene or index exists.
        if (entities != null) {
            lines.add("Entities: " + entities.getLiveInstanceCount() + " instances, " + entities.getDrawSlotCount() + " models");
        }
        if (blocks != null) {
            lines.add("Blocks: " + blocks.getLiveInstanceCount() + " instances, " + blocks.getDrawSlotCount() + " models");
        }
        ChaosRetainedWorldIndex index = ChaosEngine.getVolumeIndex();
        if (index != null) {
            lines.add("Block sections: " + index.getTrackedSectionCount());
        }
        lines.add("Bone poses: " + (ChaosGpuAnimationPoseStorage.isGpuResident() ? "GPU" : "CPU"));
        return lines;
    }
}
