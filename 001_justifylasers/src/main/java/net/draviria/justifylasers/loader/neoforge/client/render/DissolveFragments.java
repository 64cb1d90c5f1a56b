/*
 * Splits a captured model's triangles into up to 128 independently moving bodies for the dissolve
 * effect. Up to 64 are perimeter bodies, one for each occupied cell of a 4x4x4 grid over the
 * model's bounds; up to 64 are spark bodies placed on sampled vertices. A parent body spanning the
 * whole model carries them all at first. The renderer calls advance on each client tick and reads
 * bodies by index when uploading offsets, and group and seed give each vertex the same index.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.loader.neoforge.fizzler.DissolveBody;
import net.draviria.justifylasers.loader.neoforge.fizzler.DissolveMotion;
import net.draviria.justifylasers.loader.neoforge.gel.ToxicGooFluid;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class DissolveFragments {
    static final int PERIMETER_COUNT = 64;
    static final int SPARK_COUNT = 64;
    static final int MODEL_COUNT = PERIMETER_COUNT + SPARK_COUNT;
    /**
     * Indices 0-63 are grid cells and 64-127 are sparks; entries stay null for empty cells or
     * unsampled sparks, and every reader skips nulls.
     */
    final DissolveBody[] bodies = new DissolveBody[MODEL_COUNT];
    final List<float[]> sparks = new ArrayList<>();
    private final AABB local;
    private final DissolveBody parent;
    private final boolean[] released = new boolean[MODEL_COUNT];
    private int age;

    DissolveFragments(List<float[][]> triangles, DissolveMotion motion) {
        AABB measured = null;
        for (float[][] triangle : triangles) {
            for (float[] vertex : triangle) {
                AABB point = new AABB(vertex[0], vertex[1], vertex[2], vertex[0], vertex[1], vertex[2]);
                measured = measured == null ? point : measured.minmax(point);
            }
        }
        local = Objects.requireNonNull(measured);
        parent = new DissolveBody(local.move(motion.position()), motion.velocity());
        AABB[] perimeter = new AABB[PERIMETER_COUNT];
        for (float[][] triangle : triangles) {
            int group = group(triangle);
            for (float[] source : triangle) {
                AABB point = new AABB(source[0], source[1], source[2], source[0], source[1], source[2]);
                perimeter[group] = perimeter[group] == null ? point : perimeter[group].minmax(point);
            }
        }
        for (int group = 0; group < perimeter.length; group++) {
            if (perimeter[group] != null) {
                bodies[group] = new DissolveBody(perimeter[group].move(motion.position()), motion.velocity());
            }
        }
        // Samples evenly: 1000 triangles give step 15 and indices 0, 15, ..., 945, which is
        // exactly 64 sparks. Fewer than 128 triangles give step 1, one spark per triangle, capped
        // at 64.
        int step = Math.max(1, triangles.size() / SPARK_COUNT);
        for (int index = 0; index < triangles.size() && sparks.size() < SPARK_COUNT; index += step) {
            float[] source = triangles.get(index)[0].clone();
            int group = PERIMETER_COUNT + sparks.size();
            source[0] = (float) inset(source[0], local.minX, local.maxX);
            source[1] = (float) inset(source[1], local.minY, local.maxY);
            source[2] = (float) inset(source[2], local.minZ, local.maxZ);
            sparks.add(source);
            AABB point = new AABB(
                    Math.max(local.minX, source[0] - 0.04), Math.max(local.minY, source[1] - 0.04), Math.max(local.minZ, source[2] - 0.04),
                    Math.min(local.maxX, source[0] + 0.04), Math.min(local.maxY, source[1] + 0.04), Math.min(local.maxZ, source[2] + 0.04)
            ).move(motion.position());
            bodies[group] = new DissolveBody(point, motion.velocity());
        }
    }

    // Index of the 4x4x4 grid cell that holds the triangle's centroid.
    int group(float[][] triangle) {
        // Only the first three vertices are averaged, so the repeated fourth corner of a stored
        // quad is ignored. With bounds 0..1 on every axis, a centroid at (0.6, 0.1, 0.9) gives
        // cells 2, 0, 3 and group 2 + 0 + 48 = 50.
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < 3; i++) {
            x += triangle[i][0] / 3;
            y += triangle[i][1] / 3;
            z += triangle[i][2] / 3;
        }
        return cell(x, local.minX, local.maxX) + 4 * cell(y, local.minY, local.maxY) + 16 * cell(z, local.minZ, local.maxZ);
    }

    private static int cell(double value, double min, double max) {
        // A value at the maximum maps to 4 and is clamped to cell 3; the 0.001 floor keeps a flat
        // axis from dividing by zero.
        return Mth.clamp((int) ((value - min) / Math.max(0.001, max - min) * 4), 0, 3);
    }

    private static double inset(double value, double min, double max) {
        // Keeps a spark's 0.04 half-size box inside the bounds; an axis thinner than 0.08 cannot
        // hold it, so the spark sits at that axis's midpoint.
        return max - min < 0.08 ? (min + max) / 2 : Mth.clamp(value, min + 0.04, max - 0.04);
    }

    static int seed(int group) {
        // Gives a 16-bit value per index: group 0 gives 7919, and group 63 gives 506816 & 0xffff =
        // 48064.
        return (group + 1) * 7919 & 0xffff;
    }

    double travel() {
        return Arrays.stream(bodies).filter(Objects::nonNull).mapToDouble(body -> body.offset().length()).max().orElse(0);
    }

    double lowest() {
        return Arrays.stream(bodies).filter(Objects::nonNull).mapToDouble(body -> body.bounds().minY).min().orElse(0);
    }

    double furthest(Direction.Axis axis) {
        return Arrays.stream(bodies).filter(Objects::nonNull).mapToDouble(body -> body.bounds().max(axis)).max().orElse(0);
    }

    boolean advance(Level level, int elapsedTicks) {
        boolean changed = false;
        // Catches up one tick per loop to the elapsed count, capped at 60, so a late call replays
        // missed ticks and never runs past the effect's lifetime. The result tells the caller that
        // offsets need re-uploading.
        while (age < Math.min(60, elapsedTicks)) {
            age++;
            changed = true;
            AABB bounds = parent.sweep();
            for (DissolveBody body : bodies) {
                if (body != null) {
                    bounds = bounds.minmax(body.sweep());
                }
            }
            List<VoxelShape> boxes = new ArrayList<>();
            level.getBlockCollisions(null, bounds.inflate(0.045)).forEach(boxes::add);
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY - 0.05, bounds.minZ), BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
                FluidState fluid = level.getFluidState(pos);
                if (fluid.getType() instanceof ToxicGooFluid) {
                    // Toxic goo counts as solid up to its fluid height; reaching 0.05 below the
                    // bounds picks up goo under fragments resting on it.
                    boxes.add(Shapes.box(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + fluid.getHeight(level, pos), pos.getZ() + 1));
                }
            }
            parent.step(boxes, 0.025, 0.9875);
            for (int index = 0; index < bodies.length; index++) {
                DissolveBody body = bodies[index];
                if (body == null) {
                    continue;
                }
                // Perimeter bodies stay with the parent for 11 to 18 ticks and sparks for 2.4 to
                // 11.4. Group 0 (phase about 0.121) gets 11.85, so it follows through tick 11 and
                // is released on tick 12.
                double phase = seed(index) / 65535.0;
                double coherence = index < PERIMETER_COUNT ? 11.0 + phase * 7.0 : 2.4 + phase * 9.0;
                if (age < coherence) {
                    body.follow(parent);
                } else if (!released[index]) {
                    body.follow(parent);
                    Vec3 direction = new Vec3(Math.sin(phase * 91.0) * 0.016, index < PERIMETER_COUNT ? 0.009 : 0.018, Math.cos(phase * 77.0) * 0.016);
                    body.impulse(direction);
                    released[index] = true;
                } else {
                    body.step(boxes, index < PERIMETER_COUNT ? 0.035 : 0.018, 0.97);
                }
            }
        }
        return changed;
    }
}
