/*
 * Moves a box through collision shapes one step at a time, keeping its position as an offset from
 * the starting bounds rather than moving the box itself. Each step adds gravity to the velocity.
 * It then resolves the vertical axis first and the two horizontal axes in order of size, and
 * zeroes velocity on any blocked axis. Another body can copy a leader's motion state with follow,
 * so several boxes move as one.
 */
package net.draviria.justifylasers.loader.neoforge.fizzler;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DissolveBody {
    private final AABB initial;
    private Vec3 previous = Vec3.ZERO;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 velocity;

    public DissolveBody(AABB bounds, Vec3 velocity) {
        this.initial = bounds;
        this.velocity = velocity;
    }

    public AABB bounds() { return initial.move(offset); }
    public Vec3 previous() { return previous; }
    public Vec3 offset() { return offset; }
    public Vec3 velocity() { return velocity; }

    public AABB sweep() {
        return bounds().expandTowards(velocity.add(0.0, -0.04, 0.0)).inflate(0.002);
    }

    public void follow(DissolveBody parent) {
        previous = parent.previous;
        offset = parent.offset;
        velocity = parent.velocity;
    }

    public void impulse(Vec3 amount) { velocity = velocity.add(amount); }

    public void step(List<VoxelShape> shapes, double gravity, double drag) {
        previous = offset;
        AABB box = bounds();
        Vec3 wanted = velocity.add(0.0, -gravity, 0.0);
        double dy = Shapes.collide(Direction.Axis.Y, box, shapes, wanted.y);
        box = box.move(0.0, dy, 0.0);
        double dx;
        double dz;
        if (Math.abs(wanted.x) >= Math.abs(wanted.z)) {
            dx = Shapes.collide(Direction.Axis.X, box, shapes, wanted.x);
            box = box.move(dx, 0.0, 0.0);
            dz = Shapes.collide(Direction.Axis.Z, box, shapes, wanted.z);
        } else {
            dz = Shapes.collide(Direction.Axis.Z, box, shapes, wanted.z);
            box = box.move(0.0, 0.0, dz);
            dx = Shapes.collide(Direction.Axis.X, box, shapes, wanted.x);
        }
        offset = offset.add(dx, dy, dz);
        // A blocked downward move means the body landed, so horizontal speed uses ground friction
        // 0.7 instead of drag; e.g. wanted (0.3, -0.1, 0.1) stopped by a floor leaves velocity
        // (0.21, 0, 0.07) if nothing blocks sideways.
        double friction = dy != wanted.y && wanted.y < 0.0 ? 0.7 : drag;
        velocity = new Vec3(
            dx == wanted.x ? dx * friction : 0.0,
            dy == wanted.y ? dy * drag : 0.0,
            dz == wanted.z ? dz * friction : 0.0
        );
    }
}
