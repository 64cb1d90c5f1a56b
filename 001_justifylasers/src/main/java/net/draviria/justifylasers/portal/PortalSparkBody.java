/*
 * Simulates one spark as a tiny box of radius 0.012 colliding with a list of shapes. Each step
 * first pushes the box out of any solid it already overlaps, along the shallowest exit. It then
 * adds gravity of 0.025, resolves the motion axis by axis in Y, X, Z order, counts a bounce and
 * reflects each blocked axis.
 */
package net.draviria.justifylasers.portal;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalSparkBody {
    private static final double RADIUS = 0.012;
    private static final double BOUNCE = 0.58;

    private Vec3 position;
    private Vec3 previous;
    private Vec3 velocity;
    private int bounces;

    public PortalSparkBody(Vec3 position, Vec3 velocity) {
        this.position = position;
        this.previous = position;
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

    public void step(List<VoxelShape> shapes) {
        for (VoxelShape shape : shapes) {
            for (AABB solid : shape.toAabbs()) {
                if (bounds().intersects(solid)) {
                    AABB current = bounds();
                    // On each axis, the min entry is the signed shift out through the solid's
                    // lower face and the max entry is the shift out through its upper face. The
                    // entry with the smallest absolute value is the cheapest way out.
                    double[] depths = { solid.minX - current.maxX, solid.maxX - current.minX,
                            solid.minY - current.maxY, solid.maxY - current.minY,
                            solid.minZ - current.maxZ, solid.maxZ - current.minZ };
                    int side = 0;
                    for (int i = 1; i < 6; i++) {
                        if (Math.abs(depths[i]) < Math.abs(depths[side])) {
                            side = i;
                        }
                    }
                    // An extra 1.0E-4 in the same direction leaves the spark just clear of the
                    // face instead of touching it.
                    double move = depths[side] + Math.copySign(1.0E-4, depths[side]);
                    position = position.add(side < 2 ? move : 0, side >= 2 && side < 4 ? move : 0,
                            side >= 4 ? move : 0);
                }
            }
        }
        // Set after depenetration, so the span from previous to position covers only this step's
        // motion.
        previous = position;
        AABB box = bounds();
        Vec3 wanted = velocity.add(0, -0.025, 0);
        // Each axis is collided from where the earlier axes stopped, because the box is moved
        // after Y and again after X.
        double y = Shapes.collide(Direction.Axis.Y, box, shapes, wanted.y);
        box = box.move(0, y, 0);
        double x = Shapes.collide(Direction.Axis.X, box, shapes, wanted.x);
        box = box.move(x, 0, 0);
        double z = Shapes.collide(Direction.Axis.Z, box, shapes, wanted.z);
        // Any number of blocked axes counts as only one bounce per step.
        if (Math.abs(x - wanted.x) + Math.abs(y - wanted.y) + Math.abs(z - wanted.z) > 1.0E-8) {
            bounces++;
        }
        position = position.add(x, y, z);
        velocity = new Vec3(reflect(wanted.x, x), reflect(wanted.y, y), reflect(wanted.z, z)).scale(0.95);
    }

    private static double reflect(double wanted, double actual) {
        // A blocked axis reverses and keeps 58 percent of its speed. For example, a wanted y of
        // -0.5 that is blocked becomes 0.29, and the 0.95 drag in step turns that into 0.2755.
        return Math.abs(wanted - actual) > 1.0E-8 ? -wanted * BOUNCE : wanted;
    }
}
