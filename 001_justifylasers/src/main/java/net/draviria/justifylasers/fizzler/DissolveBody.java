/*
 * Simulates a box that falls and slides against a list of collision shapes. The box is stored as
 * its fixed starting bounds plus an accumulated offset. Each step applies gravity, resolves the
 * move axis by axis against the shapes, and then damps the velocity, zeroing any axis that hit
 * something.
 */
package net.draviria.justifylasers.fizzler;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Box that moves under gravity and drag, colliding with the given shapes. */
public final class DissolveBody {
    /**
     * These starting bounds never change; the current box is always this moved by offset.
     */
    private final AABB initial;
    /**
     * This is the offset from before the latest step.
     */
    private Vec3 previous = Vec3.ZERO;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 velocity;
    public DissolveBody(AABB bounds, Vec3 velocity) { this.initial = bounds; this.velocity = velocity; }

    public AABB bounds() { return initial.move(offset); }
    public Vec3 previous() { return previous; }
    public Vec3 offset() { return offset; }
    public Vec3 velocity() { return velocity; }

    /**
     * The box is stretched along the velocity plus an extra 0.04 downward and padded slightly.
     * This covers the space the next step can reach when its gravity is at most 0.04.
     */
    public AABB sweep() { return bounds().expandTowards(velocity.add(0, -0.04, 0)).inflate(2e-3); }
    /**
     * The parent's position and velocity are copied, so this body continues from the same state.
     * Vec3 is immutable, so sharing the values is harmless.
     */
    public void follow(DissolveBody parent) { previous = parent.previous; offset = parent.offset; velocity = parent.velocity; }
    public void impulse(Vec3 amount) { velocity = velocity.add(amount); }

    /** velocity is blocks/tick. */
    public void step(List<VoxelShape> shapes, double gravity, double drag) {
        // The Y axis is resolved first. The larger horizontal component is then moved before the
        // smaller one, so a fast slide is not cut off early by the minor axis.
        previous = offset; AABB box = bounds(); Vec3 wanted = velocity.add(0, -gravity, 0);
        double y = Shapes.collide(Direction.Axis.Y, box, shapes, wanted.y), x, z; box = box.move(0, y, 0);
        if (Math.abs(wanted.x) >= Math.abs(wanted.z)) { x = Shapes.collide(Direction.Axis.X, box, shapes, wanted.x); box = box.move(x, 0, 0); z = Shapes.collide(Direction.Axis.Z, box, shapes, wanted.z); }
        else { z = Shapes.collide(Direction.Axis.Z, box, shapes, wanted.z); box = box.move(0, 0, z); x = Shapes.collide(Direction.Axis.X, box, shapes, wanted.x); }
        offset = offset.add(x, y, z);
        // Landing switches horizontal damping to 0.7 when a downward move was stopped short.
        // Otherwise the given drag applies.
        double friction = y != wanted.y && wanted.y < 0 ? 0.7 : drag;
        // An axis clipped by collision loses all its velocity. With wanted.y=−0.5 stopped at −0.2,
        // vertical speed becomes 0 and horizontal speed is scaled by 0.7.
        velocity = new Vec3(x == wanted.x ? x * friction : 0, y == wanted.y ? y * drag : 0, z == wanted.z ? z * friction : 0);
    }
}
