/*
 * Decides whether an entity can pass through a linked portal pair and where it comes out, using
 * the link's entry and exit frames. canCross requires the box to fit the entry aperture, the link
 * to be ready, and exitClear to find a loaded, unobstructed box placed by exitBox. open and
 * movementOpen loosen this for entities still leaving an exit or being guided in by the entry
 * assist. Two weak, synchronized maps hold per-entity state: the straddled link, stored by
 * remember, and the exit an entity emerged from, stored by emerged. restoreSupport consumes both.
 */
package net.draviria.justifylasers.portal;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.laser.CubeOptics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Portal aperture fitting, exit placement and straddle support for entities. */
public final class PortalAperture {
    public static final double HALF_WIDTH = 0.5D;
    public static final double HALF_HEIGHT = 1.0D;
    public static final double EPSILON = 0.0000001D;
    /** Link each entity was straddling at its last remember call. */
    private static final Map<Entity, PortalNetwork.Link> STRADDLING = Collections.synchronizedMap(new WeakHashMap<>());
    /** Exit frame of entities that emerged from a portal, kept until they leave that exit. */
    private static final Map<Entity, PortalFrame> EXITING = Collections.synchronizedMap(new WeakHashMap<>());

    /** Whether the box lies within the frame's aperture along its right and vertical axes. */
    public static boolean fits(AABB box, PortalFrame frame) {
        // The center's offset along each axis plus the box's half-extent on it must not exceed the
        // aperture value. For example, a 0.6-wide box centered 0.1 right of center gives 0.1 + 0.3
        // = 0.4, which fits an apertureWidth of 0.5.
        Vec3 delta = box.getCenter().subtract(frame.center());
        return Math.abs(delta.dot(frame.right())) + radius(box, frame.right())
                <= frame.apertureWidth() + EPSILON
            && Math.abs(delta.dot(frame.vertical())) + radius(box, frame.vertical())
                <= frame.apertureHeight() + EPSILON;
    }

    public static void emerged(Entity entity, PortalFrame exit) { EXITING.put(entity, exit); }

    public static boolean exiting(Entity entity, PortalFrame frame) {
        PortalFrame exit = EXITING.get(entity);
        if (exit == null || !exit.equals(frame)) return false;
        AABB box = entity.getBoundingBox();
        double depth = frame.distance(box.getCenter());
        // The mark is kept only while the center is not behind the plane, is less than the box's
        // half-depth plus 0.02 in front of it, and the box still touches the frame bounds grown by
        // 1.1. Otherwise the mark is dropped.
        if (depth < -EPSILON || depth >= radius(box, frame.normal()) + 0.02D
                || !box.intersects(frame.bounds(1.1D))) {
            EXITING.remove(entity);
            return false;
        }
        return true;
    }

    /**
     * Half the box's projection onto the axis. A unit x axis gives half the x size; a diagonal
     * axis (0.707, 0, 0.707) on a 1-by-1 footprint gives about 0.707.
     */
    public static double radius(AABB box, Vec3 axis) {
        return (Math.abs(axis.x) * (box.maxX - box.minX)
            + Math.abs(axis.y) * (box.maxY - box.minY)
            + Math.abs(axis.z) * (box.maxZ - box.minZ)) * 0.5D;
    }

    public static boolean eligible(Entity entity) {
        // Riders, mounts, spectators and entities without physics never pass.
        return entity != null && !entity.isSpectator() && !entity.noPhysics
            && !entity.isPassenger() && !entity.isVehicle();
    }

    public static VoxelShape cut(PortalFrame frame) {
        // This box spans the exit aperture from depth -1.0120001 up to the plane. exitClear
        // removes it from block collisions.
        return Shapes.create(new AABB(
            frame.point(-frame.apertureWidth(), -frame.apertureHeight(), -1.0120001D),
            frame.point(frame.apertureWidth(), frame.apertureHeight(), 0.0D)));
    }

    public static Vec3 exitAngles(Entity entity, PortalNetwork.Link link) {
        Vec3 source = entity instanceof PhysicalCubeEntity cube
            ? cube.physicalFrame(1.0F).forward() : entity.getViewVector(1.0F);
        Vec3 exit = link.entry().transformVector(link.exit(), source);
        // Yaw is atan2(-x, z) and pitch is -asin(y), both in degrees. y is clamped so rounding
        // past 1 can't make asin return NaN. For example, an exit vector (0, 0, 1) gives yaw 0 and
        // pitch 0.
        return new Vec3(Math.toDegrees(Math.atan2(-exit.x, exit.z)),
            -Math.toDegrees(Math.asin(Mth.clamp(exit.y, -1.0D, 1.0D))), 0.0D);
    }

    public static AABB exitBox(Entity entity, PortalNetwork.Link link, Vec3 entryCenter) {
        AABB box = entity.getBoundingBox();
        Vec3 halfExtents = new Vec3(
            box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ).scale(0.5D);
        if (entity instanceof PhysicalCubeEntity cube && !(entity instanceof EdgelessSafetyCubeEntity)) {
            CubeOptics.Frame source = cube.physicalFrame(1.0F);
            PortalFrame entry = link.entry();
            PortalFrame exit = link.exit();
            CubeOptics.Frame exitFrame = new CubeOptics.Frame(Vec3.ZERO,
                entry.transformVector(exit, source.right()), entry.transformVector(exit, source.up()),
                entry.transformVector(exit, source.forward()), source.halfSize());
            // Rotatable cubes use the extents of their oriented frame as seen from the exit.
            halfExtents = exitFrame.halfExtents();
        }
        // The entry point is mapped to the exit side and moved 0.003 along the exit normal, off
        // the plane.
        Vec3 center = link.entry().transformPoint(link.exit(), entryCenter)
            .add(link.exit().normal().scale(0.003D));
        AABB exitBox = new AABB(center.subtract(halfExtents), center.add(halfExtents));
        Vec3[] axes = new Vec3[]{ link.exit().right(), link.exit().vertical() };
        for (Vec3 axis : axes) {
            // The right axis is limited by apertureWidth and the vertical axis by apertureHeight;
            // equals compares the vector values.
            double limit = axis.equals(link.exit().right()) ? link.exit().apertureWidth()
                : link.exit().apertureHeight();
            double room = limit - radius(exitBox, axis);
            // A box too large for the aperture on this axis is left unshifted on it.
            if (room < -EPSILON) continue;
            double offset = center.subtract(link.exit().center()).dot(axis);
            // Slide the center back inside the free room of the exit aperture along this axis.
            offset = Mth.clamp(offset, -Math.max(0.0D, room), Math.max(0.0D, room));
            // This replaces the center's component along the axis with the clamped offset. For
            // example, an offset of 0.4 with room 0.2 moves the center 0.2 back toward the exit
            // center.
            center = center.add(axis.scale(offset - center.subtract(link.exit().center()).dot(axis)));
        }
        return new AABB(center.subtract(halfExtents), center.add(halfExtents));
    }

    public static boolean loaded(Level world, AABB box) {
        // The box is rejected outside world height or the border. After that, each 16-block chunk
        // column it spans in x and z must be loaded; a box from x 15.5 to 16.5 needs chunks 0 and
        // 1.
        if (box.minY < world.getMinY() || box.maxY > world.getMaxY()
                || !world.getWorldBorder().isWithinBounds(box)) return false;
        for (int chunkX = Mth.floor(box.minX) >> 4; chunkX <= Mth.floor(box.maxX) >> 4; chunkX++) {
            for (int chunkZ = Mth.floor(box.minZ) >> 4; chunkZ <= Mth.floor(box.maxZ) >> 4; chunkZ++) {
                if (!world.hasChunkAt(new BlockPos(chunkX << 4, Mth.floor(box.minY), chunkZ << 4)))
                    return false;
            }
        }
        return true;
    }

    public static boolean open(Entity entity, PortalNetwork.Link link) {
        // An entity still leaving through this link's entry frame keeps passage open without the
        // fit and exit-clear tests, as long as the link is ready.
        if (eligible(entity) && exiting(entity, link.entry())
                && PortalNetwork.ready(entity.level(), link)) return true;
        return canCross(entity, link);
    }

    public static boolean canCross(Entity entity, PortalNetwork.Link link) {
        Level world = entity.level();
        AABB box = entity.getBoundingBox();
        PortalFrame frame = link.entry();
        if (!eligible(entity) || !fits(box, frame) || !PortalNetwork.ready(world, link)) return false;
        return exitClear(entity, link, box.getCenter());
    }

    public static boolean movementOpen(Entity entity, PortalNetwork.Link link) {
        if (open(entity, link)) return true;
        if (PortalTraversal.approachingOpening(entity, link)) return true;
        // Otherwise the exit must be clear for the position the entry assist would align the entity to.
        return PortalEntryAssist.approachable(entity, link)
            && exitClear(entity, link, entity.getBoundingBox().getCenter()
                .add(PortalEntryAssist.alignment(entity.getBoundingBox(), link.entry())));
    }

    public static boolean exitClear(Entity entity, PortalNetwork.Link link, Vec3 center) {
        Level world = entity.level();
        PortalFrame frame = link.entry();
        // The center is projected onto the entry plane, so exit placement doesn't depend on how
        // deep the entity already is.
        Vec3 entryCenter = center.subtract(frame.normal().scale(frame.distance(center)));
        AABB exitBox = exitBox(entity, link, entryCenter);
        if (!fits(exitBox, link.exit()) || !loaded(world, exitBox)) return false;
        VoxelShape cut = cut(link.exit());
        AABB collider = exitBox.deflate(EPSILON);
        VoxelShape mover = Shapes.create(collider);
        // Each block shape minus the cut region is tested against the box shrunk by EPSILON.
        // Shared faces don't count, but any overlap left blocks the exit.
        for (VoxelShape blocks : world.getBlockCollisions(null, collider)) {
            VoxelShape remaining = Shapes.join(blocks, cut, BooleanOp.ONLY_FIRST);
            if (Shapes.joinIsNotEmpty(remaining, mover, BooleanOp.AND)) return false;
        }
        return true;
    }

    public static void remember(Entity entity) {
        // Links are tried in the order PortalNetwork.links returns them, and the first one whose
        // entry the entity is partly through and which is open is recorded.
        if (eligible(entity)) for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            double depth = link.entry().distance(entity.getBoundingBox().getCenter());
            if (depth >= -EPSILON
                    && depth < radius(entity.getBoundingBox(), link.entry().normal()) - PortalFrame.SURFACE_OFFSET
                    && open(entity, link)) {
                STRADDLING.put(entity, link);
                return;
            }
        }
        STRADDLING.remove(entity);
    }

    public static void restoreSupport(Entity entity) {
        PortalFrame exit = EXITING.get(entity);
        // Calling exiting here drops the exit mark if the entity has left that exit.
        if (exit != null) exiting(entity, exit);
        PortalNetwork.Link previous = STRADDLING.remove(entity);
        // Nothing happens if the entity straddled no link, or if its link still exists and is
        // open.
        if (previous == null || (PortalNetwork.links(entity.level()).contains(previous)
                && open(entity, previous))) return;
        AABB box = entity.getBoundingBox();
        PortalFrame frame = previous.entry();
        double signed = frame.distance(box.getCenter());
        double errorMax = radius(box, frame.normal()) - PortalFrame.SURFACE_OFFSET;
        // This is how far to push along the normal so the center ends just past errorMax. With a
        // half-depth of 0.3 and the center 0.1 in front, the push is 0.3 - SURFACE_OFFSET +
        // 0.000001 - 0.1.
        double correction = errorMax + 0.000001D - signed;
        // Push a formerly straddling entity back out in front of a portal that is no longer open.
        if (correction <= 0.0D || Math.abs(signed) > radius(box, frame.normal()) + 0.01D
                || !fits(box, frame)) return;
        Vec3 shift = frame.normal().scale(correction);
        AABB restored = box.move(shift);
        // The push is skipped if the destination is unloaded or collides.
        if (!loaded(entity.level(), restored)
                || !entity.level().noCollision(entity, restored.deflate(EPSILON))) return;
        entity.setPos(entity.position().add(shift));
        // Velocity into the plane is removed so the entity doesn't sink straight back. A player
        // also gets a teleport so the client takes the new position.
        double inward = entity.getDeltaMovement().dot(frame.normal());
        if (inward < 0.0D) entity.setDeltaMovement(entity.getDeltaMovement()
            .subtract(frame.normal().scale(inward)));
        entity.needsSync = true;
        if (entity instanceof ServerPlayer player) player.connection.teleport(
            entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
    }

    public static double fraction(PortalFrame frame, AABB box, Vec3 movement) {
        // This returns the fraction of the step at which the center reaches the plane. It is
        // infinite when the entity is not moving toward the plane, is already behind it, or cannot
        // reach it this step. For example, a center 0.2 in front moving 0.5 toward the plane gives
        // 0.4.
        double signed = frame.distance(box.getCenter());
        double speed = -movement.dot(frame.normal());
        if (speed <= EPSILON || signed < -EPSILON || signed > speed + EPSILON) return Double.POSITIVE_INFINITY;
        // The box swept over the whole step must touch the frame.
        if (!box.expandTowards(movement).intersects(frame.bounds(EPSILON))) return Double.POSITIVE_INFINITY;
        return Mth.clamp(signed / speed, 0.0D, 1.0D);
    }

    private PortalAperture() { }
}
