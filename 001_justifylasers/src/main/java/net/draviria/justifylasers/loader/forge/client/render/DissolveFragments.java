/*
 * Breaks a model's triangles into physics pieces for a dissolve effect and simulates them for up
 * to 60 ticks. Triangles are sorted into a 4×4×4 grid over the model's bounds, and each filled
 * cell becomes one fragment body. Up to 64 sampled vertices become small spark bodies. A parent
 * body covering the whole model falls first, and each piece follows it until its seeded release
 * tick. At that tick the piece gets an impulse and then moves on its own, colliding with blocks
 * and toxic goo surfaces.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.draviria.justifylasers.loader.forge.fizzler.DissolveBody;
import net.draviria.justifylasers.loader.forge.fizzler.DissolveMotion;
import net.draviria.justifylasers.loader.forge.gel.ToxicGooFluid;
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
    static final int FRAGMENTS = 64;
    static final int SPARKS = 64;
    /**
     * Slots 0..63 hold fragments, indexed by grid cell, and slots 64..127 hold sparks. Any slot
     * can be null.
     */
    static final int BODIES = FRAGMENTS + SPARKS;
    static final int TICKS = 60;
    final DissolveBody[] bodies = new DissolveBody[BODIES];
    final List<float[]> sparks = new ArrayList<>();
    private final AABB local;
    private final DissolveBody parent;
    /**
     * Set on the single tick a body receives its release impulse.
     */
    private final boolean[] released = new boolean[BODIES];
    /**
     * Ticks simulated so far, never more than TICKS.
     */
    private int age;

    /**
     * The triangles must contain at least one vertex. Otherwise all stays null and requireNonNull
     * throws.
     */
    DissolveFragments(List<float[][]> triangles, DissolveMotion motion) {
        AABB all = null;
        for (float[][] quad : triangles)
            for (float[] v : quad) {
                AABB point = new AABB(v[0], v[1], v[2], v[0], v[1], v[2]);
                all = all == null ? point : all.minmax(point);
            }
        local = Objects.requireNonNull(all);
        // Vertex coordinates are model-local, so every box is moved by the motion's position to
        // place it in the world.
        parent = new DissolveBody(local.move(motion.position()), motion.velocity());
        AABB[] bounds = new AABB[FRAGMENTS];
        for (float[][] quad : triangles) {
            int group = group(quad);
            for (float[] v : quad) {
                AABB point = new AABB(v[0], v[1], v[2], v[0], v[1], v[2]);
                bounds[group] = bounds[group] == null ? point : bounds[group].minmax(point);
            }
        }
        // Grid cells that received no triangles leave their slot null.
        for (int i = 0; i < FRAGMENTS; i++)
            if (bounds[i] != null) bodies[i] = new DissolveBody(bounds[i].move(motion.position()), motion.velocity());
        // Samples every step-th triangle. With 200 triangles, step is 3 and indices 0, 3, …, 189
        // give exactly 64 sparks. With 10 triangles, step is 1, only 10 sparks exist, and slots
        // 74..127 stay null.
        int step = Math.max(1, triangles.size() / FRAGMENTS);
        for (int i = 0; i < triangles.size() && sparks.size() < SPARKS; i += step) {
            // Cloned, so insetting the point does not alter the triangle data.
            float[] v = triangles.get(i)[0].clone();
            int index = FRAGMENTS + sparks.size();
            v[0] = (float) inset(v[0], local.minX, local.maxX);
            v[1] = (float) inset(v[1], local.minY, local.maxY);
            v[2] = (float) inset(v[2], local.minZ, local.maxZ);
            sparks.add(v);
            // The spark box is ±0.04 around the inset point, clipped to the model bounds.
            bodies[index] = new DissolveBody(new AABB(Math.max(local.minX, v[0] - .04), Math.max(local.minY, v[1] - .04), Math.max(local.minZ, v[2] - .04), Math.min(local.maxX, v[0] + .04), Math.min(local.maxY, v[1] + .04), Math.min(local.maxZ, v[2] + .04)).move(motion.position()), motion.velocity());
        }
    }

    /**
     * Averages the first three vertices into a centroid and bins each axis into four cells, giving
     * cx + 4·cy + 16·cz in 0..63. A centroid 60% of the way across x gives cell (int) 2.4 = 2.
     */
    int group(float[][] quad) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < 3; i++) {
            x += quad[i][0] / 3.0;
            y += quad[i][1] / 3.0;
            z += quad[i][2] / 3.0;
        }
        return cell(x, local.minX, local.maxX) + 4 * cell(y, local.minY, local.maxY) + 16 * cell(z, local.minZ, local.maxZ);
    }

    private static int cell(double n, double min, double max) {
        // The 0.001 floor avoids dividing by zero on a flat axis. The clamp moves a point exactly
        // on the max edge, which scales to 4, into cell 3.
        return Mth.clamp((int) ((n - min) / Math.max(0.001, max - min) * 4), 0, 3);
    }

    private static double inset(double v, double min, double max) {
        // Keeps the point 0.04 inside each face so its 0.08-wide spark box fits. An axis narrower
        // than 0.08 uses its midpoint instead.
        return max - min < .08 ? (min + max) / 2 : Mth.clamp(v, min + .04, max - .04);
    }

    static int seed(int group) {
        // Gives a fixed value in 0..65535 for each index. Index 8 gives 9·7919 = 71271, masked to
        // 5735.
        return ((group + 1) * 7919) & 65535;
    }

    double travel() {
        // Null slots are skipped, and the result is 0 when every slot is null. The same holds for
        // lowest and furthest.
        return Arrays.stream(bodies).filter(Objects::nonNull).mapToDouble(b -> b.offset().length()).max().orElse(0);
    }

    double lowest() {
        return Arrays.stream(bodies).filter(Objects::nonNull).mapToDouble(b -> b.bounds().minY).min().orElse(0);
    }

    double furthest(Direction.Axis axis) {
        return Arrays.stream(bodies).filter(Objects::nonNull).mapToDouble(b -> b.bounds().max(axis)).max().orElse(0);
    }

    /**
     * Catches up one step per tick from age to min(TICKS, now). It returns false when nothing ran,
     * for example when called again with the same now.
     */
    boolean advance(Level world, int now) {
        boolean changed = false;
        while (age < Math.min(TICKS, now)) {
            age++;
            changed = true;
            // One box enclosing every body's sweep lets a single collision and fluid query serve
            // the whole tick.
            AABB sweep = parent.sweep();
            for (DissolveBody body : bodies)
                if (body != null) sweep = sweep.minmax(body.sweep());
            ArrayList<VoxelShape> shapes = new ArrayList<>();
            world.getBlockCollisions(null, sweep.inflate(.045)).forEach(shapes::add);
            // The range reaches 0.05 below the sweep so goo in the block underneath counts. Each
            // goo block becomes a box up to its fluid height, so pieces rest on its surface.
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(sweep.minX, sweep.minY - .05, sweep.minZ), BlockPos.containing(sweep.maxX, sweep.maxY, sweep.maxZ))) {
                FluidState fluid = world.getFluidState(pos);
                if (fluid.getType() instanceof ToxicGooFluid)
                    shapes.add(Shapes.box(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + fluid.getHeight(world, pos), pos.getZ() + 1));
            }
            // The parent moves before the children, so follow reads its updated state.
            parent.step(shapes, .025, 0.9875);
            for (int i = 0; i < bodies.length; i++) {
                DissolveBody body = bodies[i];
                if (body == null) continue;
                double seed = seed(i) / 65535.0;
                // Fragments release at ages 11 to 18 and sparks at 2.4 to 11.4. Index 0 has seed
                // 7919/65535 ≈ 0.121, so it is born at 11.85 and released at age 12.
                double born = i < FRAGMENTS ? 11.0 + seed * 7.0 : 2.4 + seed * 9.0;
                if (age < born) body.follow(parent);
                else if (!released[i]) {
                    body.follow(parent);
                    // The horizontal kick comes from sin and cos of the seed, up to ±0.016. The
                    // upward part is 0.009 for fragments and 0.018 for sparks.
                    body.impulse(new Vec3(Math.sin(seed * 91.0) * .016, i < FRAGMENTS ? .009 : .018, Math.cos(seed * 77.0) * .016));
                    released[i] = true;
                } else body.step(shapes, i < FRAGMENTS ? .035 : .018, .97);
            }
        }
        return changed;
    }
}
