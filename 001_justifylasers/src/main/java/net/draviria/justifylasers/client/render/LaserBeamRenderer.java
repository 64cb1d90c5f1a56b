package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.laser.LaserBeamTrace;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws laser beam segments as full-bright glow; widths are in sixteenths of a block. */
final class LaserBeamRenderer {
    /**
     * Draws a world-space segment from a pose whose origin sits at origin. A haloed segment is
     * also queued for the late halo pass.
     */
    static void render(LaserBeamTrace segment, Vec3 origin, BlockPos source, int index, float time,
                       int rgb, double width, boolean halo, PoseStack matrices, ModelDrawSource consumers) {
        Vec3 axis = segment.end().subtract(segment.start());
        if (axis.lengthSqr() < 1.0E-8) {
            return;
        }
        axis = axis.normalize();
        // Near-vertical beams take x as reference, so the cross product cannot vanish.
        Vec3 right = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = axis.cross(right);
        // A faint shimmer, out of step between sources and between segments.
        float shimmer = 0.9F + 0.1F * (float) Math.sin(time * 0.7 + source.hashCode() + index * 1.3);
        VertexConsumer buffer = consumers.getBuffer(IrisCompatibility.isShaderPackInUse()
                ? LaserRenderLayers.SHADER_EMISSION : LaserRenderLayers.BEAM_GLOW);
        renderVanillaBody(buffer, matrices.last().pose(), segment.start().subtract(origin),
                segment.end().subtract(origin), right, up, rgb, shimmer, width);
        if (halo) {
            LaserBeamLateRenderer.queue(segment.start(), segment.end(), rgb, width);
        }
    }

    /** Two crossed quads from start to end, one across right and one across up. */
    static void renderVanillaBody(VertexConsumer buffer, Matrix4f pose, Vec3 start, Vec3 end, Vec3 right,
                                  Vec3 up, int rgb, float alpha, double width) {
        int argb = (int) (Math.clamp(alpha, 0.0F, 1.0F) * 255) << 24 | rgb & 0xFFFFFF;
        for (Vec3 side : new Vec3[]{right, up}) {
            Vec3 half = side.scale(width / 32.0);
            Vec3 normal = side == right ? up : right;
            for (Vec3 p : new Vec3[]{start.subtract(half), start.add(half), end.add(half), end.subtract(half)}) {
                RenderVersion.entityVertex(buffer, pose, (float) p.x, (float) p.y, (float) p.z, argb, 0.5F, 0.5F,
                        OverlayTexture.NO_OVERLAY, 0xF000F0, (float) normal.x, (float) normal.y, (float) normal.z);
            }
        }
    }

    private LaserBeamRenderer() {
    }
}
