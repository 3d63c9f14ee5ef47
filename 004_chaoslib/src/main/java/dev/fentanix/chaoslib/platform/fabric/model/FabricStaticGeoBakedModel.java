/*
 * Bridges a StaticGeoBakedModel into Fabric's renderer API. isVanillaAdapter returns false, so
 * block rendering goes through emitBlockQuads. That method reads a GeoStaticModelData.State from
 * the block entity's render attachment. Then, for each render layer the model reports, it builds a
 * material with a matching blend mode and emits that layer's quads. The vanilla quad method and
 * the item path query the same model without static state or layer, and every other model property
 * is delegated unchanged.
 */
package dev.fentanix.chaoslib.platform.fabric.model;

import dev.fentanix.chaoslib.model.baked.GeoStaticModelData;
import dev.fentanix.chaoslib.model.baked.StaticGeoBakedModel;
import dev.fentanix.chaoslib.platform.ClientOnly;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.renderer.v1.RendererAccess;
import net.fabricmc.fabric.api.renderer.v1.material.BlendMode;
import net.fabricmc.fabric.api.renderer.v1.material.RenderMaterial;
import net.fabricmc.fabric.api.renderer.v1.model.FabricBakedModel;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.fabricmc.fabric.api.rendering.data.v1.RenderAttachedBlockView;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_806;
import net.minecraft.class_809;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

/** Fabric baked model that emits a static ChaosLib model's quads per render layer. */
@ClientOnly
public final class FabricStaticGeoBakedModel implements class_1087, FabricBakedModel {
    private final StaticGeoBakedModel model;

    public FabricStaticGeoBakedModel(StaticGeoBakedModel model) {
        this.model = model;
    }

    @Override
    public boolean isVanillaAdapter() {
        return false;
    }

    @Override
    public void emitBlockQuads(class_1920 blockView, class_2680 state, class_2338 pos, Supplier<class_5819> randomSupplier, RenderContext context) {
        GeoStaticModelData.State staticState = resolveState(blockView, pos);
        // staticState is null when no usable attachment exists, and it is passed to
        // getRenderLayers and getQuads as is.
        for (class_1921 renderLayer : model.getRenderLayers(state, staticState)) {
            RenderMaterial material = materialFor(renderLayer);
            // Unculled quads go first with a null cull face. Then come the quads for each
            // class_2350 value in order, each tagged with its face so the renderer can drop them
            // when that face is culled.
            emitQuads(context, model.getQuads(state, null, staticState, renderLayer), material, null);
            for (class_2350 face : class_2350.values()) {
                emitQuads(context, model.getQuads(state, face, staticState, renderLayer), material, face);
            }
        }
    }

    private static RenderMaterial materialFor(class_1921 renderLayer) {
        // clear() resets the finder so that only the blend mode chosen below is set. A material is
        // looked up once per layer on every emit call.
        return RendererAccess.INSTANCE.getRenderer().materialFinder()
                .clear()
                .blendMode(blendModeFor(renderLayer))
                .find();
    }

    private static BlendMode blendModeFor(class_1921 renderLayer) {
        // Layers are matched by identity. Three specific layers get their own blend modes, and any
        // other layer, including the one emitItemQuads passes, falls through to CUTOUT.
        if (renderLayer == class_1921.method_23577()) {
            return BlendMode.SOLID;
        }
        if (renderLayer == class_1921.method_23579()) {
            return BlendMode.CUTOUT_MIPPED;
        }
        if (renderLayer == class_1921.method_23583()) {
            return BlendMode.TRANSLUCENT;
        }
        return BlendMode.CUTOUT;
    }

    @Override
    public void emitItemQuads(class_1799 stack, Supplier<class_5819> randomSupplier, RenderContext context) {
        RenderMaterial material = materialFor(class_1921.method_23581());
        // Items get only the face-null quads: no face loop runs, and getQuads receives no block
        // state, static state or layer.
        emitQuads(context, model.getQuads(null, null, null, null), material, null);
    }

    private static void emitQuads(RenderContext context, List<class_777> quads, RenderMaterial material, @Nullable class_2350 cullFace) {
        for (class_777 quad : quads) {
            context.getEmitter().fromVanilla(quad, material, cullFace).emit();
        }
    }

    @Nullable
    private static GeoStaticModelData.State resolveState(class_1920 blockView, class_2338 pos) {
        if (blockView instanceof RenderAttachedBlockView attachedView) {
            Object attachment = attachedView.getBlockEntityRenderAttachment(pos);
            // A view without attachments, or an attachment of another type, gives null rather than
            // an error.
            return attachment instanceof GeoStaticModelData.State state ? state : null;
        }
        return null;
    }

    @Override
    public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
        // On the vanilla path getQuads receives no static state and no layer, so the model must
        // handle both being null.
        return model.getQuads(state, face, null, null);
    }

    @Override
    public boolean method_4708() {
        return model.method_4708();
    }

    @Override
    public boolean method_4712() {
        return model.method_4712();
    }

    @Override
    public boolean method_24304() {
        return model.method_24304();
    }

    @Override
    public boolean method_4713() {
        return model.method_4713();
    }

    @Override
    public class_1058 method_4711() {
        return model.method_4711();
    }

    @Override
    public class_809 method_4709() {
        return model.method_4709();
    }

    @Override
    public class_806 method_4710() {
        return model.method_4710();
    }

    /**
     * Applies the model's transform to poseStack and returns this wrapper, not the inner model, so
     * rendering keeps using the wrapper.
     */
    public class_1087 applyTransform(class_811 transformType, class_4587 poseStack, boolean applyLeftHandTransform) {
        model.applyTransform(transformType, poseStack, applyLeftHandTransform);
        return this;
    }
}
