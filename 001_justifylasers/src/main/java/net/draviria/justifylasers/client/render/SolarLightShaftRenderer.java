/*
 * Queues a snapshot of each nearby solar concentrator and draws a fading light shaft from each lit
 * dish panel toward the sun. queue stores one Shaft per block position in SOURCES, which is also
 * passed to ViewEffects.register. render either hands each shaft to GpuLightEffects or builds it
 * as 24 camera-facing ribbon sections through ribbon and vertex. Snapshots stay queued until clear
 * is called.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.draviria.justifylasers.block.entity.SolarConcentratorBlockEntity;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.industry.SolarExposure;
import net.draviria.justifylasers.industry.SolarStructure;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class SolarLightShaftRenderer {
    private record Shaft(Vec3 origin, Vec3 sun, long panels, float time, boolean small) {}
    /**
     * Keyed by block position, so queuing the same concentrator again replaces its entry instead
     * of adding a second one.
     */
    private static final Map<BlockPos, Shaft> SOURCES = new LinkedHashMap<>();

    static {
        ViewEffects.register(SOURCES);
    }

    static void queue(SolarConcentratorBlockEntity source, Vec3 camera, float delta) {
        // 16384 is 128 squared, so sources more than 128 blocks from the camera are skipped. The
        // 16-entry cap is checked before put, so once the queue is full even a re-queue of an
        // existing position is dropped.
        if (!ClientSettings.get().solarLightShafts || SOURCES.size() >= 16
                || camera.distanceToSqr(Vec3.atCenterOf(source.getBlockPos())) > 16384.0) return;
        SOURCES.put(source.getBlockPos(), new Shaft(
                Vec3.atLowerCornerOf(SolarStructure.origin(source)),
                SolarExposure.sunDirection(source.getLevel(), delta), source.visiblePanels(),
                source.getLevel().getGameTime() + delta, source.small()));
    }

    static boolean queued() {
        return !SOURCES.isEmpty();
    }

    static void clear() {
        SOURCES.clear();
    }

    static void render(LateEffectBatch batch, Vec3 camera) {
        for (Shaft shaft : SOURCES.values()) {
            // A small structure draws one shaft if any panel bit is set. A large one draws one
            // shaft for each set bit among the eight.
            for (int index = 0; index < (shaft.small ? 1 : 8); index++) {
                if (shaft.small ? shaft.panels == 0 : (shaft.panels & 1L << index) == 0) continue;
                // Panels sit 45 degrees apart on a ring of radius 1.05; for example, index 2 gives
                // (0, 0.23, 1.05) before the dish tilt is applied.
                double angle = index * Math.PI / 4;
                Vec3 dishPoint = SolarConcentratorModel.dishPoint(new Vec3(Math.cos(angle) * 1.05,
                        0.23, Math.sin(angle) * 1.05), SolarConcentratorModel.sunTilt(shaft.sun));
                Vec3 target = shaft.origin.add(shaft.small ? new Vec3(0.5, 0.6, 0.5)
                        : dishPoint.add(1.5, 0.5, 1.5));
                // A width axis perpendicular to both the shaft and the view direction keeps the
                // flat ribbon facing the camera. When the two are parallel the cross product
                // vanishes, so the z axis is used instead.
                Vec3 side = shaft.sun.cross(camera.subtract(target));
                if (side.lengthSqr() < 1.0E-8) side = shaft.sun.cross(new Vec3(0, 0, 1));
                side = side.normalize();
                // A sun.y of 1 gives a 1024-block shaft, and the 0.12 floor caps a low sun at
                // about 8533 blocks.
                double length = 1024.0 / Math.max(0.12, shaft.sun.y);
                if (GpuLightEffects.enabled()) {
                    // Batched geometry is flushed before the GPU path draws. A true result means
                    // the GPU drew this shaft, so its CPU ribbons are skipped.
                    batch.flush();
                    if (GpuLightEffects.sunlight(target, shaft.sun, side, camera, length,
                            shaft.time, index))
                        continue;
                }
                VertexConsumer buffer = batch.buffer();
                // Sections are spaced quadratically so they are densest near the dish
                for (int section = 0; section < 24; section++) {
                    double a = section / 24.0;
                    double b = (section + 1) / 24.0;
                    // For example, section 12 has a = 0.5, so it starts a quarter of the way along
                    // the shaft.
                    double da = length * a * a;
                    double db = length * b * b;
                    Vec3 start = target.add(shaft.sun.scale(da));
                    Vec3 end = target.add(shaft.sun.scale(db));
                    // Width grows from 0.20 by 0.014 per block and stops at 3.40 once the distance
                    // passes about 229 blocks.
                    double wa = 0.20 + Math.min(3.20, da * 0.014);
                    double wb = 0.20 + Math.min(3.20, db * 0.014);
                    float motion = 0.9f + 0.1f * (float) Math.sin(shaft.time * 0.018 + index * 1.7
                            + a * 6.0);
                    double near = Math.min(1.0, camera.distanceTo(start) / 0.8);
                    // Alpha peaks at 15 at the dish. It is scaled by a 0.8 to 1.0 shimmer and by a
                    // fade when the camera is within 0.8 blocks, and it reaches 0 at the far end
                    // where b = 1.
                    int alphaA = (int) (15 * motion * near * Math.pow(1.0 - a, 1.7));
                    int alphaB = (int) (15 * motion * near * Math.pow(1.0 - b, 1.7));
                    ribbon(buffer, start, end, side, wa, wb, alphaA, alphaB, camera);
                }
            }
        }
    }

    private static void ribbon(VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 side, double widthA,
                               double widthB, int alphaA, int alphaB, Vec3 camera) {
        // The five edges split the width into four quads, fully opaque at the centre line, 0.3 at
        // 60 percent out and transparent at both edges.
        double[] edges = {-1.0, -0.6, 0.0, 0.6, 1.0};
        double[] opacity = {0.0, 0.3, 1.0, 0.3, 0.0};
        for (int i = 0; i < edges.length - 1; i++) {
            vertex(buffer, a.add(side.scale(widthA * edges[i])).subtract(camera),
                    (int) (alphaA * opacity[i]));
            vertex(buffer, b.add(side.scale(widthB * edges[i])).subtract(camera),
                    (int) (alphaB * opacity[i]));
            vertex(buffer, b.add(side.scale(widthB * edges[i + 1])).subtract(camera),
                    (int) (alphaB * opacity[i + 1]));
            vertex(buffer, a.add(side.scale(widthA * edges[i + 1])).subtract(camera),
                    (int) (alphaA * opacity[i + 1]));
        }
    }

    private static void vertex(VertexConsumer buffer, Vec3 p, int alpha) {
        RenderVersion.endVertex(buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 243, 210, alpha));
    }

    private SolarLightShaftRenderer() {}
}
