/*
 * Draws sunlight shafts for the solar concentrators queued each frame. queue records up to 16
 * nearby concentrators by position. render then draws a fading shaft from each lit panel toward
 * the sun, first trying GpuLightEffects and otherwise emitting camera-facing vertex ribbons. The
 * map is handed to ViewEffects and emptied by clear.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.entity.SolarConcentratorBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.industry.SolarExposure;
import net.draviria.justifylasers.loader.neoforge.industry.SolarStructure;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Draws sunlight shafts rising from queued solar concentrators. */
final class SolarLightShaftRenderer {
    private record Shaft(Vec3 origin, Vec3 sun, long panels, float time, boolean small) {}

    /**
     * Keyed by position, so queueing the same concentrator twice replaces its entry. Insertion
     * order sets the drawing order.
     */
    private static final Map<BlockPos, Shaft> SOURCES = new LinkedHashMap<>();

    static {
        ViewEffects.register(SOURCES);
    }

    static void queue(SolarConcentratorBlockEntity source, Vec3 camera, float delta) {
        // 16384 is 128 squared, so concentrators farther than 128 blocks are skipped. Once 16 are
        // held, even a re-queue of an existing position is rejected, because the size check comes
        // first.
        if (!ClientSettings.get().solarLightShafts || SOURCES.size() >= 16 ||
                camera.distanceToSqr(Vec3.atCenterOf(source.getBlockPos())) > 16384D) {
            return;
        }
        // The time is game time plus the partial tick, so the shimmer moves smoothly between
        // ticks.
        SOURCES.put(source.getBlockPos(), new Shaft(Vec3.atLowerCornerOf(SolarStructure.origin(source)),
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
            // A full concentrator tests one bit per panel, 8 in all. For example, panels = 0b101
            // draws indices 0 and 2. A small one draws a single shaft if any bit is set.
            for (int index = 0; index < (shaft.small ? 1 : 8); index++) {
                if (shaft.small ? shaft.panels == 0L : (shaft.panels & (1L << index)) == 0L) {
                    continue;
                }
                // Panels sit 45 degrees apart on a ring of radius 1.05 at height 0.23, tilted to
                // follow the sun before being offset into the structure.
                double angle = index * Math.PI / 4D;
                Vec3 dishPoint = SolarConcentratorModel.dishPoint(new Vec3(Math.cos(angle) * 1.05D, 0.23D,
                        Math.sin(angle) * 1.05D), SolarConcentratorModel.sunTilt(shaft.sun));
                Vec3 target = shaft.origin.add(shaft.small ? new Vec3(0.5D, 0.6D, 0.5D)
                        : dishPoint.add(1.5D, 0.5D, 1.5D));
                // Crossing the sun direction with the view vector gives a width axis that keeps
                // the ribbon facing the camera. When the two are nearly parallel, a fixed z axis
                // is used instead.
                Vec3 side = shaft.sun.cross(camera.subtract(target));
                if (side.lengthSqr() < 10.0E-9D) side = shaft.sun.cross(new Vec3(0D, 0D, 1D));
                side = side.normalize();
                // Shafts grow longer as the sun nears the horizon.
                double length = 1024D / Math.max(0.12D, shaft.sun.y);
                if (GpuLightEffects.enabled()) {
                    // Pending batched vertices are flushed before the GPU path draws, keeping draw
                    // order. A true result skips the vertex fallback for this panel.
                    batch.flush();
                    if (GpuLightEffects.sunlight(target, shaft.sun, side, camera,
                            length, shaft.time, index)) {
                        continue;
                    }
                }
                VertexConsumer buffer = batch.buffer();
                final int slices = 24;
                for (int i = 0; i < slices; i++) {
                    double a = i / (double) slices, b = (i + 1) / (double) slices;
                    // Squaring spaces slices finely near the panel. With length 1024 the first
                    // slice ends about 1.78 blocks out.
                    double da = length * a * a, db = length * b * b;
                    Vec3 start = target.add(shaft.sun.scale(da)), end = target.add(shaft.sun.scale(db));
                    // Width grows 0.014 per block from 0.2 and reaches its cap of 3.4 about 229
                    // blocks out.
                    double wa = 0.2D + Math.min(3.2D, da * 0.014D), wb = 0.2D + Math.min(3.2D, db * 0.014D);
                    // The shimmer stays between 0.8 and 1.0, with a separate phase for each panel.
                    float motion = 0.9F + 0.1F * (float) Math.sin(shaft.time * 0.018D + index * 1.7D + a * 6D);
                    double near = Math.min(1D, camera.distanceTo(start) / 0.8D);
                    // Alpha peaks at 15 at the panel and falls to 0 at the far end. The near
                    // factor also fades segments within 0.8 blocks of the camera.
                    int aa = (int) (15 * motion * near * Math.pow(1D - a, 1.7D));
                    int ab = (int) (15 * motion * near * Math.pow(1D - b, 1.7D));
                    ribbon(buffer, start, end, side, wa, wb, aa, ab, camera);
                }
            }
        }
    }

    /** Emits one ribbon strip with a soft-edged opacity profile across its width. */
    private static void ribbon(VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 side,
                               double widthA, double widthB, int alphaA, int alphaB, Vec3 camera) {
        // Five edge positions form four quads across the width, opaque in the middle and fully
        // transparent at both sides.
        double[] edges = {-1D, -0.6D, 0D, 0.6D, 1D};
        double[] opacity = {0D, 0.3D, 1D, 0.3D, 0D};
        for (int i = 0; i < edges.length - 1; i++) {
            // Each quad is emitted as a at edge i, b at edge i, b at edge i+1, then a at edge i+1.
            // Every position is made camera-relative.
            vertex(buffer, a.add(side.scale(widthA * edges[i])).subtract(camera), (int) (alphaA * opacity[i]));
            vertex(buffer, b.add(side.scale(widthB * edges[i])).subtract(camera), (int) (alphaB * opacity[i]));
            vertex(buffer, b.add(side.scale(widthB * edges[i + 1])).subtract(camera), (int) (alphaB * opacity[i + 1]));
            vertex(buffer, a.add(side.scale(widthA * edges[i + 1])).subtract(camera), (int) (alphaA * opacity[i + 1]));
        }
    }

    private static void vertex(VertexConsumer buffer, Vec3 p, int alpha) {
        RenderVersion.endVertex(buffer.addVertex((float) p.x, (float) p.y, (float) p.z)
                .setColor(0xFF, 0xF3, 0xD2, alpha));
    }

    private SolarLightShaftRenderer() {}
}
