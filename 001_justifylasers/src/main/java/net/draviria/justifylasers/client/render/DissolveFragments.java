/*
 * Splits a captured triangle mesh into physics fragments for the dissolve effect. Each triangle is
 * assigned by its centroid to one of 64 cells in a 4×4×4 grid over the mesh bounds, and each
 * occupied cell gets its own DissolveBody. Up to 64 sample points become spark bodies, and a
 * parent body spans the whole mesh. advance() runs one step per elapsed tick, up to 60. Every
 * child follows the parent until its seeded delay passes, then gets a one-off impulse and moves on
 * its own against block collisions and toxic goo surfaces.
 */
package net.draviria.justifylasers.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.fizzler.DissolveBody;
import net.draviria.justifylasers.fizzler.DissolveMotion;
import net.draviria.justifylasers.gel.ToxicGooFluid;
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
    /**
     * Slots 0–63 are grid cells and slots 64–127 are sparks. A slot stays null when its cell
     * received no triangle or when fewer than 64 sparks were sampled.
     */
    final DissolveBody[] bodies = new DissolveBody[128];
    /**
     * Each spark is a copy of a triangle's first vertex array with its position pulled inside the
     * bounds. The other components, such as the normal, are kept for the spark mesh.
     */
    final List<float[]> sparks = new ArrayList<>();
    private final AABB local;
    private final DissolveBody parent;
    /**
     * Set per slot on the tick its impulse is applied, so each body gets exactly one impulse.
     */
    private final boolean[] released = new boolean[128];
    /**
     * Number of simulated ticks, never more than 60.
     */
    private int age;

    DissolveFragments(List<float[][]> triangles, DissolveMotion motion) {
        AABB all = null;
        for (var vertex : triangles.stream().flatMap(Arrays::stream).toList()) {
            var point = new AABB(vertex[0], vertex[1], vertex[2],
                    vertex[0], vertex[1], vertex[2]);
            all = all == null ? point : all.minmax(point);
        }
        // An empty triangle list leaves all null, and construction fails here.
        local = Objects.requireNonNull(all);
        // The bounds are in model space, and moving them by the motion position places the bodies
        // in the world.
        parent = new DissolveBody(local.move(motion.position()), motion.velocity());

        var groups = new AABB[64];
        for (var triangle : triangles) {
            int group = group(triangle);
            for (var vertex : triangle) {
                var point = new AABB(vertex[0], vertex[1], vertex[2],
                        vertex[0], vertex[1], vertex[2]);
                groups[group] = groups[group] == null
                        ? point : groups[group].minmax(point);
            }
        }
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != null) {
                bodies[i] = new DissolveBody(groups[i].move(motion.position()), motion.velocity());
            }
        }

        // Samples evenly across the list. With 1000 triangles the step is 15, so triangles 0, 15,
        // 30… are used until 64 sparks exist. With fewer than 128 triangles the step is 1.
        int step = Math.max(1, triangles.size() / 64);
        for (int i = 0; i < triangles.size() && sparks.size() < 64; i += step) {
            var p = triangles.get(i)[0].clone();
            // A spark's body slot is 64 plus its order of creation.
            int group = 64 + sparks.size();
            p[0] = (float) inset(p[0], local.minX, local.maxX);
            p[1] = (float) inset(p[1], local.minY, local.maxY);
            p[2] = (float) inset(p[2], local.minZ, local.maxZ);
            sparks.add(p);
            // A 0.08-wide box around the spark, clipped to the mesh bounds.
            bodies[group] = new DissolveBody(new AABB(
                    Math.max(local.minX, p[0] - 0.04), Math.max(local.minY, p[1] - 0.04),
                    Math.max(local.minZ, p[2] - 0.04), Math.min(local.maxX, p[0] + 0.04),
                    Math.min(local.maxY, p[1] + 0.04), Math.min(local.maxZ, p[2] + 0.04)
            ).move(motion.position()), motion.velocity());
        }
    }

    /**
     * Returns cellX + 4·cellY + 16·cellZ of the triangle's centroid, in 0..63. A centroid at the
     * minimum corner gives 0, and one at the maximum corner gives 3 + 12 + 48 = 63.
     */
    int group(float[][] triangle) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < 3; i++) {
            x += triangle[i][0] / 3.0;
            y += triangle[i][1] / 3.0;
            z += triangle[i][2] / 3.0;
        }
        return cell(x, local.minX, local.maxX)
                + 4 * cell(y, local.minY, local.maxY)
                + 16 * cell(z, local.minZ, local.maxZ);
    }

    private static int cell(double value, double min, double max) {
        // Maps the value's position between min and max to 0..3, truncated and clamped, so the
        // maximum itself lands in 3. The extent is floored at 0.001 so a flat mesh does not divide
        // by zero. Example: halfway gives (int)(0.5·4) = 2.
        return Mth.clamp((int) ((value - min) / Math.max(0.001, max - min) * 4), 0, 3);
    }

    private static double inset(double value, double min, double max) {
        // Keeps a point at least 0.04 from each face so its 0.04 box fits. An axis thinner than
        // 0.08 cannot fit that margin, so the midpoint is used instead.
        return max - min < 0.08 ? (min + max) / 2
                : Mth.clamp(value, min + 0.04, max - 0.04);
    }

    static int seed(int group) {
        // Deterministic 16-bit value per slot, also written into the mesh UVs. Example: slot 0
        // gives 7919, and slot 64 gives 65·7919 = 514735, masked to 55983.
        return (group + 1) * 7919 & 0xFFFF;
    }

    /**
     * Largest offset length of any body, or 0 when none exist.
     */
    double travel() {
        return Arrays.stream(bodies).filter(Objects::nonNull)
                .mapToDouble(body -> body.offset().length()).max().orElse(0);
    }

    double lowest() {
        return Arrays.stream(bodies).filter(Objects::nonNull)
                .mapToDouble(body -> body.bounds().minY).min().orElse(0);
    }

    double furthest(Direction.Axis axis) {
        return Arrays.stream(bodies).filter(Objects::nonNull)
                .mapToDouble(body -> body.bounds().max(axis)).max().orElse(0);
    }

    /**
     * Catches age up to the elapsed frame count, capped at 60, one step per tick. Returns true
     * when any step ran, and the renderer uses that to mark offsets for re-upload.
     */
    boolean advance(Level level, int frames) {
        boolean advanced = false;
        while (age < Math.min(60, frames)) {
            age++;
            advanced = true;
            // Unites every body's sweep so one collision query covers the whole step.
            AABB sweep = parent.sweep();
            for (var body : bodies) {
                if (body != null) {
                    sweep = sweep.minmax(body.sweep());
                }
            }
            var collisions = new ArrayList<VoxelShape>();
            level.getBlockCollisions(null, sweep.inflate(0.045)).forEach(collisions::add);
            // Scans every block the sweep touches, plus 0.05 below it. Toxic goo there is added as
            // a solid box up to the fluid's current height.
            for (var position : BlockPos.betweenClosed(
                    BlockPos.containing(sweep.minX, sweep.minY - 0.05, sweep.minZ),
                    BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
                FluidState fluid = level.getFluidState(position);
                if (fluid.getType() instanceof ToxicGooFluid) {
                    collisions.add(Shapes.box(position.getX(), position.getY(), position.getZ(),
                            position.getX() + 1, position.getY() + fluid.getHeight(level, position),
                            position.getZ() + 1));
                }
            }
            // The parent is stepped first so the followers below copy its updated state.
            parent.step(collisions, 0.025, 0.9875);
            for (int i = 0; i < bodies.length; i++) {
                var body = bodies[i];
                if (body == null) {
                    continue;
                }
                double seed = seed(i) / 65535.0;
                // Grid cells wait 11 to 18 ticks and sparks wait 2.4 to 11.4 ticks, so sparks
                // break off earlier. Example: slot 0 has seed 7919/65535 ≈ 0.121, giving a delay
                // of ≈ 11.85, so it is released at age 12.
                double delay = i < 64 ? 11 + seed * 7 : 2.4 + seed * 9;
                if (age < delay) {
                    body.follow(parent);
                } else if (!released[i]) {
                    body.follow(parent);
                    body.impulse(new Vec3(
                            Math.sin(seed * 91) * 0.016,
                            i < 64 ? 0.009 : 0.018,
                            Math.cos(seed * 77) * 0.016));
                    released[i] = true;
                } else {
                    // Once released, a body steps on its own, with different step parameters for
                    // cells and sparks.
                    body.step(collisions, i < 64 ? 0.035 : 0.018, 0.97);
                }
            }
        }
        return advanced;
    }
}
