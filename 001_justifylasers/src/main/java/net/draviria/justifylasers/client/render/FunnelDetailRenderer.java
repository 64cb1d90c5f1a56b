/*
 * Draws the thin glowing strands inside an excursion funnel field into the emission layer, limited
 * to 80 blocks either side of the camera along the span. Each strand is cut into segments. A
 * segment becomes two crossed quads, each emitted twice with opposite winding and normals, so it
 * shows from both sides. The enhanced setting draws four strands that follow the field's
 * filaments. Otherwise three helical strands are placed directly.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class FunnelDetailRenderer {
    private static double from(final FunnelRenderer.Field f, final Vec3 camera) {
        // With the camera at axial 100 this gives 20; the start is never below 0.
        return Math.max(0.0, f.span().axial(camera) - 80.0);
    }

    private static double to(final FunnelRenderer.Field f, final Vec3 camera) {
        // The end never goes past the span length.
        return Math.min(f.span().length(), f.span().axial(camera) + 80.0);
    }

    static void emission(final LaserRenderFrame f, final FunnelRenderer.Field field) {
        final VertexConsumer consumer = f.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
        final Vec3 camera = f.camera().position();
        final double from = from(field, camera);
        final double to = to(field, camera);
        final boolean enhanced = ClientSettings.get().funnelRender == ClientSettings.FunnelRender.ENHANCED;
        final int count = enhanced ? 4 : 3;
        // Each step is at least 0.5, which keeps a strand to about 128 segments. A 160-block
        // window gives steps of 1.25, and a 20-block window gives 40 steps of 0.5.
        final double step = Math.max(0.5, (to - from) / 128.0);

        for (int i = 0; i < count; i++) {
            // When the camera lies beyond the span so that from is not below to, nothing is drawn.
            for (double base = from; base < to; base += step) {
                final double end = Math.min(to, base + step);

                // The plain strands use a helix angle of (phase + distance - travel) * 1.45,
                // offset by 2π/3 per strand so the three sit evenly apart, at 97.5% of the radius.
                final Vec3 a = enhanced
                        ? field.filament(base, i, 0.0)
                        : field.point(base, (field.span().phase() + base - field.travel()) * 1.45
                        + i * Math.PI * 2.0 / 3.0, field.span().radius() * 0.975);
                final Vec3 b = enhanced
                        ? field.filament(end, i, 0.0)
                        : field.point(end, (field.span().phase() + end - field.travel()) * 1.45 + i * Math.PI * 2.0 / 3.0, field.span().radius() * 0.975);

                // The inward and side vectors are 0.0025 long, so each quad is 0.005 wide and the
                // two quads cross at right angles along the tangent.
                final Vec3 tangent = b.subtract(a).normalize();
                final Vec3 inward = field.span().radial(a).normalize().scale(0.0025);
                final Vec3 side = tangent.cross(inward).normalize().scale(0.0025);

                // Two crossed thin quads per segment, each drawn from both sides
                for (final Vec3 axis : new Vec3[]{inward, side}) {
                    final Vec3[] quad = {
                            a.subtract(axis), b.subtract(axis), b.add(axis), a.add(axis)
                    };
                    final Vec3 normal = tangent.cross(axis).normalize();

                    for (final Vec3 point : quad)
                        emissionVertex(f, consumer, point, normal, field.span().color());

                    // Walking the corners backwards with the normal reversed gives the back face.
                    for (int j = 3; j >= 0; j--)
                        emissionVertex(f, consumer, quad[j], normal.reverse(), field.span().color());
                }
            }
        }
    }

    private static void emissionVertex(final LaserRenderFrame f, final VertexConsumer consumer, final Vec3 pos,
                                       final Vec3 normal, final int color) {
        // Positions are made relative to the camera before the pose matrix is applied.
        final Vec3 relative = pos.subtract(f.camera().position());
        final PoseStack.Pose last = f.matrixStack().last();
        // The normal goes through the pose's normal matrix and is then renormalised.
        final Vector3f transformed = last.normal().transform(
                new Vector3f((float) normal.x, (float) normal.y, (float) normal.z)
        ).normalize();

        // Alpha is forced opaque, the UV is fixed at 0.5, 0.5, and the light value is fixed.
        RenderVersion.entityVertex(consumer, last.pose(),
                (float) relative.x, (float) relative.y, (float) relative.z,
                0xff000000 | color, 0.5f, 0.5f,
                OverlayTexture.NO_OVERLAY, 15728880,
                transformed.x, transformed.y, transformed.z
        );
    }

    private FunnelDetailRenderer() {
    }
}
