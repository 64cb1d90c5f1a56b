/*
 * Simulates a tiny spark as a point inflated by RADIUS against the given voxel shapes. Each step
 * first pushes the point out of any solid box it already overlaps. It then adds gravity and moves
 * the point axis by axis with vanilla shape collision. Any clipped axis counts as a bounce and has
 * its velocity reflected with damping. `previous` holds the position at the start of the last
 * step's movement phase, after the push-out.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Small bouncing spark body that falls under gravity and collides against the given shapes.
 */
public final class PortalSparkBody {
    private static final double RADIUS = 0.012;
    private static final double BOUNCE = 0.58;

    private Vec3 position;
    private Vec3 previous;
    private Vec3 velocity;
    private int bounces;

    public PortalSparkBody(Vec3 start, Vec3 velocity) {
        this.position = start;
        this.previous = start;
        this.velocity = velocity;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 previous() {
        return previous;
    }

    public Vec3 velocity() {
        return velocity;
    }

    public int bounces() {
        return bounces;
    }

    private AABB bounds() {
        return new AABB(position, position).inflate(RADIUS);
    }

    /**
     * For each overlapping box, `d` holds the six signed shifts that would clear the spark past
     * each face of that box. The smallest shift in magnitude wins. Example: if the spark's maxX
     * pokes 0.005 past solid.minX and every other shift is larger, then d[0] = -0.005 and the
     * spark moves -0.0051 along X.
     */
    public void step(List<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        for (VoxelShape shape : shapes) {
            for (AABB solid : shape.toAabbs()) {
                if (bounds().intersects(solid)) {
                    AABB b = bounds();
                    double[] d = {
                            solid.minX - b.maxX, solid.maxX - b.minX,
                            solid.minY - b.maxY, solid.maxY - b.minY,
                            solid.minZ - b.maxZ, solid.maxZ - b.minZ
                    };
                    int side = 0;
                    for (int i = 1; i < d.length; i++) {
                        if (Math.abs(d[i]) < Math.abs(d[side])) {
                            side = i;
                        }
                    }
                    // The extra 1.0E-4, taken with the same sign as the shift, leaves the spark
                    // just outside the face, so the next intersects test does not see it touching
                    // again.
                    double move = d[side] + Math.copySign(1.0E-4, d[side]);
                    position = position.add(
                            side < 2 ? move : 0.0,
                            side >= 2 && side < 4 ? move : 0.0,
                            side >= 4 ? move : 0.0);
                }
            }
        }
        // `previous` is taken after the push-out, so the correction does not appear as travel
        // between `previous` and `position`.
        previous = position;
        AABB box = bounds();
        // Gravity of 0.025 per step is added before collision, so a spark resting on a floor gets
        // its downward motion clipped each step.
        Vec3 wanted = velocity.add(0.0, -0.025, 0.0);
        // Axes are resolved in the order Y, X, Z, each against the box already moved along the
        // earlier axes. Changing the order would change which surface stops a diagonal move.
        double y = Shapes.collide(Direction.Axis.Y, box, shapes, wanted.y);
        box = box.move(0.0, y, 0.0);
        double x = Shapes.collide(Direction.Axis.X, box, shapes, wanted.x);
        box = box.move(x, 0.0, 0.0);
        double z = Shapes.collide(Direction.Axis.Z, box, shapes, wanted.z);
        // A bounce is counted when any axis moved less than it asked for, including sliding
        // contact with a floor.
        if (Math.abs(x - wanted.x) + Math.abs(y - wanted.y) + Math.abs(z - wanted.z) > 1.0E-8) {
            bounces++;
        }
        position = position.add(x, y, z);
        // Clipped axes are reflected, then the whole velocity is scaled by 0.95. Example: a wanted
        // Y of -0.5 stopped by a floor becomes 0.5*0.58 = 0.29, then 0.2755.
        velocity = new Vec3(reflect(wanted.x, x), reflect(wanted.y, y), reflect(wanted.z, z)).scale(0.95);
    }

    /**
     * Returns -wanted*BOUNCE when collision changed the axis by more than 1e-8, and the unchanged
     * wanted value otherwise.
     */
    private static double reflect(double wanted, double actual) {
        return Math.abs(wanted - actual) > 1.0E-8 ? -wanted * BOUNCE : wanted;
    }
}
