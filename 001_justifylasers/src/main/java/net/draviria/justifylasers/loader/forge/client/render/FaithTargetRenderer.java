/*
 * Draws a square decal on the surface that a faith plate aims at, using coordinates relative to
 * the plate's block, so it can be rendered from the plate's pose. The quad is drawn twice: first a
 * base texture lit by world light, then a glow texture at full brightness placed slightly further
 * from the surface.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.forge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.forge.faith.FaithTargetSurface;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

final class FaithTargetRenderer {
    private static final ResourceLocation BASE = GameVersion.id("justify_portal_gun",
            "textures/misc/faith_target.png");
    private static final ResourceLocation GLOW = GameVersion.id("justify_portal_gun",
            "textures/misc/faith_target_glow.png");

    static void render(FaithPlateBlockEntity plate, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        // When no target surface resolves, no decal is drawn.
        FaithTargetSurface target = FaithTargetSurface.resolve(plate.getLevel(), plate.target(),
                plate.targetFace());
        if (target == null) return;
        Vec3 normal = Vec3.atLowerCornerOf(target.side().getNormal());
        // The in-plane axes come from the face normal: X-facing sides use negative z as right and
        // all other sides use positive x, and up is the normal crossed with right.
        Vec3 right = target.side().getAxis() == Direction.Axis.X ? new Vec3(0, 0, -1) :
                new Vec3(1, 0, 0);
        Vec3 up = normal.cross(right);
        // The target point is made relative to the plate's block because the pose is already
        // positioned at that block.
        Vec3 center = target.point().subtract(Vec3.atLowerCornerOf(plate.getBlockPos()));
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer buffer = buffers.getBuffer(pass == 0 ? RenderType.entityTranslucent(BASE) :
                    SurfaceDecalLayers.glow(GLOW));
            for (int i = 0; i < 4; i++) {
                // Corners run (0,0), (1,0), (1,1), (0,1) around the square; the quad is 0.85
                // blocks wide, centred on the point.
                int u = i == 1 || i == 2 ? 1 : 0, v = i >= 2 ? 1 : 0;
                Vec3 point = center.add(right.scale((u - 0.5) * 0.85)).add(up.scale((v - 0.5) * 0.85))
                        .add(normal.scale(0.003 + pass * 0.001));
                RenderVersion.entityVertex(buffer, pose.last().pose(), (float) point.x, (float) point.y,
                        (float) point.z, 0xFFFFFFFF, u, 1 - v, overlay,
                        pass == 0 ? light : 0x00F000F0, (float) normal.x, (float) normal.y,
                        (float) normal.z);
            }
        }
    }

    private FaithTargetRenderer() {}
}
