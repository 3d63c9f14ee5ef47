/*
 * Draws a retained appearance's geo model on the client. Baked models are cached per model id and
 * shared by every call, so each render resets the pose, optionally poses it from an animation clip
 * at the current engine time, and then draws it. The model is drawn with the appearance's texture
 * and tint.
 */
package dev.fentanix.chaoslib.common.api.renderer.item;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationData;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationLoader;
import dev.fentanix.chaoslib.common.client.animation.GeoAnimationRuntime;
import dev.fentanix.chaoslib.common.engine.ChaosEngineConfig;
import dev.fentanix.chaoslib.common.engine.block.ChaosRetainedAppearance;
import dev.fentanix.chaoslib.common.loading.GeoModelLoader;
import dev.fentanix.chaoslib.common.platform.ClientOnly;
import dev.fentanix.chaoslib.common.util.GeoImmediateRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Renders a retained appearance as a geo model: bakes the model, applies its bone pose, and walks
 * the cube tree through {@link GeoImmediateRenderer}.
 */
@ClientOnly
public final class ChaosRetainedItemRenderer {

    /**
     * Keyed by model id. ConcurrentHashMap.computeIfAbsent loads each id at most once, even if
     * render is called from several threads.
     */
    private static final Map<class_2960, BakedGeoModel> MODEL_CACHE = new ConcurrentHashMap<>();

    private ChaosRetainedItemRenderer() {
    }

    /** Drops every cached model. */
    public static void clearCaches() {
        MODEL_CACHE.clear();
    }

    /**
     * Renders the appearance into the caller's buffer source, offset to the centre of the block
     * footprint on X and Z.
     */
    public static void render(
            ChaosRetainedAppearance appearance,
            class_4587 poseStack,
            class_4597 bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        BakedGeoModel model = MODEL_CACHE.computeIfAbsent(appearance.model(), GeoModelLoader::load);
        // The cached instance is shared, so the previous call's pose is reset before this one is
        // applied.
        model.resetPose();
        applyPose(model, appearance);
        class_4588 buffer = bufferSource.getBuffer(class_1921.method_23576(appearance.texture()));
        // Pushed here and popped after drawing, so the centring offset does not leak into the
        // caller's pose stack.
        poseStack.method_22903();
        poseStack.method_22904(0.5, 0.0, 0.5);
        GeoImmediateRenderer.renderModel(
                model,
                poseStack,
                buffer,
                packedLight,
                packedOverlay,
                appearance.tint()
        );
        poseStack.method_22909();
    }

    private static void applyPose(BakedGeoModel model, ChaosRetainedAppearance appearance) {
        // Without both ids and the in-hand flag, the model keeps its reset pose.
        if (appearance.animation() == null || appearance.clip() == null || !appearance.animateInHand()) {
            return;
        }
        var data = GeoAnimationLoader.load(appearance.animation());
        GeoAnimationData.AnimationClip clip = data.get(appearance.clip());
        if (clip == null) {
            return;
        }

        // Looping clips wrap around their length; one-shot clips clamp to it.
        float time = ChaosEngineConfig.currentAnimationSeconds() * appearance.animationSpeed();
        float length = clip.lengthSeconds();
        // With a zero length, float % would yield NaN, so such clips use the scaled time
        // unchanged.
        if (length > 0.0f) {
            if (clip.loop()) {
                // Java's % keeps the dividend's sign, so a negative speed gives negative time. For
                // example, -0.5 % 2.0 is -0.5, which is shifted to 1.5.
                time %= length;
                if (time < 0.0f) {
                    time += length;
                }
            } else {
                // For example, a time of 3.0 on a 2.0-second clip becomes 2.0.
                time = Math.min(Math.max(time, 0.0f), length);
            }
        }
        GeoAnimationRuntime.applyClipPose(data, appearance.clip(), time, model::getBone);
    }
}
