/*
 * Answers two Molang query paths during rendering: frame alpha from the animation state's partial
 * tick, and time of day as a fraction of the 24000-tick day, read from the client's level. Any
 * other path gives null.
 */
package dev.fentanix.chaoslib.common.molang.query.render;

import dev.fentanix.chaoslib.common.api.animation.AnimationState;
import dev.fentanix.chaoslib.common.molang.MolangQueryProvider;
import dev.fentanix.chaoslib.common.molang.MolangRuntime;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** Render-time queries of the client: the frame's partial tick and the time of day. */
@ClientOnly
public final class MolangRenderQueryProvider implements MolangQueryProvider {
    private final AnimationState<?> state;

    public MolangRenderQueryProvider(AnimationState<?> state) {
        this.state = state;
    }

    @Override
    public MolangRuntime.@Nullable MolangValue getQueryValue(String normalizedPath) {
        return switch (normalizedPath) {
            case "query.frame_alpha" -> MolangRuntime.MolangValue.number(state.getPartialTick());
            case "query.time_of_day" -> {
                Minecraft client = Minecraft.getInstance();
                // Null when no client or level is loaded. floorMod keeps negative day times in
                // range: day time 30000 gives 6000, so 0.25; -6000 gives 18000, so 0.75.
                yield client == null || client.level == null ? null
                        : MolangRuntime.MolangValue.number(Math.floorMod(client.level.getDayTime(), 24000L) / 24000.0);
            }
            default -> null;
        };
    }
}
