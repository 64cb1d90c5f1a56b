/*
 * Draws the faith plate's landing marker as a flat square on the resolved target face. It builds a
 * tangent basis from the face normal, then emits two quads at the same spot. The first uses the
 * translucent base texture with the block's light; the second uses the glow layer at full
 * brightness and sits slightly further out. Nothing is drawn when the target cannot be resolved.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.faith.FaithTargetSurface;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class FaithTargetRenderer {

    private static final Identifier BASE =
            GameVersion.id("justify_portal_gun", "textures/misc/faith_target.png");
    private static final Identifier GLOW =
            GameVersion.id("justify_portal_gun", "textures/misc/faith_target_glow.png");

    /**
     * Side length of the square in blocks, so each corner lies ±0.425 from the centre along both
     * axes.
     */
    private static final double SIZE = 0.85;
    /**
     * Lifts the quad off the surface along the normal so it does not fight with the face.
     */
    private static final double OFFSET = 0.003;

    static void render(FaithPlateBlockEntity plate, PoseStack poseStack, ModelDrawSource consumers,
            int light, int overlay) {
        FaithTargetSurface target = FaithTargetSurface.resolve(
                plate.getLevel(), plate.target(), plate.targetFace());
        // No resolvable target means no marker at all.
        if (target == null) {
            return;
        }

        Vec3 normal = Vec3.atLowerCornerOf(target.side().getUnitVec3i());
        // Tangent axis across the target face; X-facing sides use -Z.
        Vec3 u = target.side().getAxis() == Direction.Axis.X
                ? new Vec3(0.0, 0.0, -1.0)
                : new Vec3(1.0, 0.0, 0.0);
        // Completes the basis. For an UP face, normal (0,1,0) × u (1,0,0) gives v = (0,0,-1).
        Vec3 v = normal.cross(u);
        // Made relative to the plate's block corner because the pose stack is block-local.
        Vec3 center = target.point().subtract(Vec3.atLowerCornerOf(plate.getBlockPos()));

        // Pass 1 adds 0.001 more along the normal, so the glow quad lies just above the base quad.
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer out = consumers.getBuffer(pass == 0
                    ? RenderTypes.entityTranslucent(BASE)
                    : SurfaceDecalLayers.glow(GLOW));
            for (int i = 0; i < 4; i++) {
                // For i = 0..3, (su, sv) goes (0,0), (1,0), (1,1), (0,1), walking the square's
                // corners in order.
                int su = i == 1 || i == 2 ? 1 : 0;
                int sv = i >= 2 ? 1 : 0;
                Vec3 point = center
                        .add(u.scale((su - 0.5) * SIZE))
                        .add(v.scale((sv - 0.5) * SIZE))
                        .add(normal.scale(OFFSET + pass * 0.001));

                // The texture V is flipped with 1 - sv. The glow pass uses the packed full-bright
                // light 0xF000F0 instead of the block light.
                RenderVersion.entityVertex(out, poseStack.last().pose(), (float) point.x, (float) point.y, (float) point.z,
                        0xFFFFFFFF, su, 1 - sv, overlay,
                        pass == 0 ? light : 0xF000F0,
                        (float) normal.x, (float) normal.y, (float) normal.z);
            }
        }
    }

    private FaithTargetRenderer() {
    }
}
