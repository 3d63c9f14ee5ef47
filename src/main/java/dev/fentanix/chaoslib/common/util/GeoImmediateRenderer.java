package dev.fentanix.chaoslib.common.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fentanix.chaoslib.common.cache.object.BakedGeoModel;
import dev.fentanix.chaoslib.common.cache.object.GeoBone;
import dev.fentanix.chaoslib.common.cache.object.GeoCube;
import dev.fentanix.chaoslib.common.cache.object.GeoQuad;
import dev.fentanix.chaoslib.common.cache.object.GeoVertex;
import dev.fentanix.chaoslib.common.platform.ClientOnly;

/**
 * Immediate renderer for baked models.
 *
 * <p>Walks the model's bone tree, applies per-bone and per-cube transforms via {@link RenderUtils},
 * and writes the quad vertices directly into a caller-provided {@link VertexConsumer}. Buffer and
 * texture management are left to the caller.
 *
 * @see RenderUtils
 */
@ClientOnly
public final class GeoImmediateRenderer {

    private GeoImmediateRenderer() {}

    /**
     * Renders all top-level bones of a {@link BakedGeoModel} into the supplied {@link VertexConsumer}.
     *
     * <p>Each bone is rendered with the given packed light, packed overlay, and RGBA color tint.
     * Hidden bones are skipped; bones hiding their children render neither their cubes nor their children.
     *
     * @param model        the baked model to render
     * @param poseStack    the current pose stack
     * @param buffer       the vertex consumer to write into
     * @param packedLight  the packed lightmap coordinate
     * @param packedOverlay  the packed overlay coordinate
     * @param tint         the color tint applied to all vertices, packed as RGBA (red in the highest byte)
     */
    public static void renderModel(BakedGeoModel model, PoseStack poseStack, VertexConsumer buffer,
                                   int packedLight, int packedOverlay, int tint) {
        // Alpha is the lowest byte, unlike ARGB colors: 0xFF8000FF is opaque orange (1, 0.502, 0,
        // 1), while 0xFF000000 is fully transparent red.
        float r = (float) ((tint >>> 24) & 0xFF) / 255.0f;
        float g = (float) ((tint >>> 16) & 0xFF) / 255.0f;
        float b = (float) ((tint >>> 8) & 0xFF) / 255.0f;
        float a = (float) (tint & 0xFF) / 255.0f;

        // Only the roots are listed here; child bones are reached through renderBone.
        for (GeoBone bone : model.topLevelBones()) {
            renderBone(poseStack, bone, buffer, packedLight, packedOverlay, r, g, b, a);
        }
    }

    /**
     * Recursively renders a single bone and its children.
     *
     * @param poseStack     the pose stack tracking the current transform matrix
     * @param bone          the bone to render
     * @param buffer        the vertex consumer to write into
     * @param packedLight   the packed lightmap coordinate
     * @param packedOverlay the overlay coordinate
     * @param r             red tint channel [0.0 – 1.0]
     * @param g             green tint channel [0.0 – 1.0]
     * @param b             blue tint channel [0.0 – 1.0]
     * @param a             alpha tint channel [0.0 – 1.0]
     */
    private static void renderBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                   int packedLight, int packedOverlay,
                                   float r, float g, float b, float a) {
        // Returns before the push, which keeps the pose stack balanced and skips the whole
        // subtree.
        if (bone.isHidden()) return;

        // The bone transform must reach only its own cubes and children, not its siblings.
        poseStack.pushPose();
        RenderUtils.prepMatrixForBone(poseStack, bone);

        // The transform is still pushed and popped, even when nothing is drawn.
        if (!bone.isHidingChildren()) {
            for (GeoCube cube : bone.getCubes()) {
                renderCube(poseStack, cube, buffer, packedLight, packedOverlay, r, g, b, a);
            }

            for (GeoBone child : bone.getChildBones()) {
                renderBone(poseStack, child, buffer, packedLight, packedOverlay, r, g, b, a);
            }
        }

        // Pops on every path that pushed; a missing pop would shift every later bone.
        poseStack.popPose();
    }

    /**
     * Renders a single cube by writing the vertices of its non-null quads into the vertex consumer.
     */
    private static void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
                                   int packedLight, int packedOverlay,
                                   float r, float g, float b, float a) {
        // Keeps this cube's rotation from reaching the sibling cubes.
        poseStack.pushPose();
        // The order matters: pivot, rotate, back. This turns the cube about its own pivot instead
        // of the bone origin.
        RenderUtils.translateToPivotPoint(poseStack, cube);
        RenderUtils.rotateMatrixAroundCube(poseStack, cube);
        RenderUtils.translateAwayFromPivotPoint(poseStack, cube);

        // Read after the transforms, so both pose and normal include the cube rotation.
        PoseStack.Pose poseEntry = poseStack.last();

        for (GeoQuad quad : cube.quads()) {
            // A null quad is a face the cube does not have.
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                buffer.addVertex(poseEntry.pose(),
                                vertex.x(), vertex.y(), vertex.z())
                      .setColor(r, g, b, a)
                      .setUv(vertex.texU(), vertex.texV())
                      .setOverlay(packedOverlay)
                      .setLight(packedLight)
                      .setNormal(poseEntry,
                                 quad.normalX(), quad.normalY(), quad.normalZ());
            }
        }

        poseStack.popPose();
    }
}
