/*
 * Decides whether an entity may pass through a linked portal, and where its box lands on the other
 * side. canCross requires that the box fits the entry aperture, that the link is ready, and that
 * the mapped exit box fits the exit aperture, lies in loaded chunks and meets no block outside the
 * opening cut behind the exit face. open also lets through an entity that emerged records as still
 * leaving that frame. Two weak maps carry state across ticks: remember stores the link an entity
 * straddles, and restoreSupport later pushes the entity back out along the entry normal if that
 * link no longer lets it through.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.laser.CubeOptics;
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

/** Portal aperture rules for entities crossing between linked portal frames. */
public final class PortalAperture {
    public static final double HALF_WIDTH = 0.5;
    public static final double HALF_HEIGHT = 1.0;
    public static final double EPSILON = 1.0e-7;

    /**
     * Keys are held weakly, so an entity that is otherwise unreachable drops out of either map
     * without being removed.
     */
    private static final Map<Entity, PortalNetwork.Link> STRADDLING =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Entity, PortalFrame> EXITING =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void emerged(Entity entity, PortalFrame exit) { EXITING.put(entity, exit); }

    /**
     * True only while the entity is recorded as emerging from this same frame, its center is no
     * more than its half-depth plus 0.02 in front of the face, and its box touches bounds(1.1).
     * Once any of these fails the record is removed, so this stays false until emerged is called
     * again.
     */
    public static boolean exiting(Entity entity, PortalFrame entry) {
        var exit = EXITING.get(entity);
        if (exit == null || !exit.equals(entry)) return false;
        var box = entity.getBoundingBox();
        double distance = entry.distance(box.getCenter());
        double radius = radius(box, entry.normal());
        if (distance < -EPSILON || distance >= radius + 0.02 || !box.intersects(entry.bounds(1.1))) {
            EXITING.remove(entity);
            return false;
        }
        return true;
    }

    /**
     * Half the box's extent projected onto the axis, which for a unit axis is its support radius.
     * For example, a 0.6×1.8×0.6 box gives 0.3 on (0,0,1) and 0.9 on (0,1,0).
     */
    public static double radius(AABB box, Vec3 axis) {
        return 0.5 * (Math.abs(axis.x) * (box.maxX - box.minX)
                + Math.abs(axis.y) * (box.maxY - box.minY)
                + Math.abs(axis.z) * (box.maxZ - box.minZ));
    }

    public static boolean eligible(Entity entity) {
        return entity != null && !entity.isSpectator() && !entity.noPhysics
                && !entity.isPassenger() && !entity.isVehicle();
    }

    /**
     * apertureWidth and apertureHeight act as half-sizes here: a 0.6-wide box centered on the
     * frame fits once apertureWidth is at least 0.3.
     */
    public static boolean fits(AABB box, PortalFrame frame) {
        Vec3 offset = box.getCenter().subtract(frame.center());
        return Math.abs(offset.dot(frame.right())) + radius(box, frame.right())
                        <= frame.apertureWidth() + EPSILON
                && Math.abs(offset.dot(frame.vertical())) + radius(box, frame.vertical())
                        <= frame.apertureHeight() + EPSILON;
    }

    /** Opening volume behind the portal face whose block collisions are ignored. */
    public static VoxelShape cut(PortalFrame frame) {
        // Spans ±apertureWidth and ±apertureHeight in the plane, and runs from the face to depth
        // -1.0120001 along the normal.
        return Shapes.create(new AABB(
                frame.point(-frame.apertureWidth(), -frame.apertureHeight(), -1.0120001),
                frame.point(frame.apertureWidth(), frame.apertureHeight(), 0.0)));
    }

    /**
     * Cubes use their physical forward axis and other entities their view vector. The direction is
     * mapped through the link, then yaw = atan2(-x, z), and pitch = -asin(y) with y clamped so
     * rounding just past ±1 gives no NaN. Mapped (0,0,1) gives yaw 0 and pitch 0; (0,1,0) gives
     * pitch -90.
     */
    public static Vec3 exitAngles(Entity entity, PortalNetwork.Link link) {
        Vec3 incoming = entity instanceof PhysicalCubeEntity cube
                ? cube.physicalFrame(1.0f).forward() : entity.getViewVector(1.0f);
        Vec3 outgoing = link.entry().transformVector(link.exit(), incoming);
        double yaw = Math.toDegrees(Math.atan2(-outgoing.x, outgoing.z));
        double pitch = -Math.toDegrees(Math.asin(Mth.clamp(outgoing.y, -1.0, 1.0)));
        return new Vec3(yaw, pitch, 0.0);
    }

    public static AABB exitBox(Entity entity, PortalNetwork.Link link, Vec3 entryCenter) {
        var box = entity.getBoundingBox();
        var extents = new Vec3(
                box.maxX - box.minX,
                box.maxY - box.minY,
                box.maxZ - box.minZ).scale(0.5);
        // Rotated cubes, except edgeless ones, take their extents from their own frame mapped
        // through the link, because a tilted cube's axis-aligned box changes shape when it is
        // reoriented.
        if (entity instanceof PhysicalCubeEntity cube && !(entity instanceof EdgelessSafetyCubeEntity)) {
            var frame = cube.physicalFrame(1.0f);
            var entry = link.entry();
            var exit = link.exit();
            extents = new CubeOptics.Frame(
                    Vec3.ZERO,
                    entry.transformVector(exit, frame.right()),
                    entry.transformVector(exit, frame.up()),
                    entry.transformVector(exit, frame.forward()),
                    frame.halfSize()
            ).halfExtents();
        }
        // Offsetting 0.003 along the exit normal starts the box just in front of the exit face.
        Vec3 center = link.entry().transformPoint(link.exit(), entryCenter)
                .add(link.exit().normal().scale(0.003));
        // Clamp the box into the exit aperture along each in-plane axis where it fits.
        var uncorrected = new AABB(center.subtract(extents), center.add(extents));
        for (Vec3 axis : new Vec3[] {link.exit().right(), link.exit().vertical()}) {
            double limit = axis.equals(link.exit().right())
                    ? link.exit().apertureWidth() : link.exit().apertureHeight();
            // margin is how far the center may sit from the exit center along this axis while
            // still fitting. If the box is wider than the aperture, the axis is skipped. With
            // limit 0.5 and radius 0.3 the margin is 0.2, so an offset of 0.35 is pulled back by
            // 0.15.
            double margin = limit - radius(uncorrected, axis);
            if (margin < -EPSILON) continue;
            double delta = center.subtract(link.exit().center()).dot(axis);
            center = center.add(axis.scale(Mth.clamp(delta, -Math.max(0.0, margin), Math.max(0.0, margin)) - delta));
        }
        return new AABB(center.subtract(extents), center.add(extents));
    }

    /**
     * Rejects boxes outside the world's height or border, then probes at minY every chunk column
     * the box spans, using >>4 to get chunk indices. For example, x from 15.5 to 16.5 covers
     * columns 0 and 1.
     */
    public static boolean loaded(Level world, AABB box) {
        if (box.minY < world.getMinY() || box.maxY > world.getMaxY()
                || !world.getWorldBorder().isWithinBounds(box)) return false;
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                if (!world.hasChunkAt(new BlockPos(x << 4, Mth.floor(box.minY), z << 4))) return false;
        return true;
    }

    /**
     * An entity already recorded as leaving this entry frame skips the fit and exit-clearance
     * checks and needs only eligibility and a ready link.
     */
    public static boolean open(Entity entity, PortalNetwork.Link link) {
        if (eligible(entity) && exiting(entity, link.entry()) && PortalNetwork.ready(entity.level(), link))
            return true;
        return canCross(entity, link);
    }

    public static boolean canCross(Entity entity, PortalNetwork.Link link) {
        var world = entity.level();
        var box = entity.getBoundingBox();
        var frame = link.entry();
        if (!eligible(entity) || !fits(box, frame) || !PortalNetwork.ready(world, link)) return false;
        return exitClear(entity, link, box.getCenter());
    }

    /**
     * Widens open for movement checks: it also allows an entity approaching the opening, and an
     * approachable one whose exit is clear once its center is shifted by the entry-assist
     * alignment.
     */
    public static boolean movementOpen(Entity entity, PortalNetwork.Link link) {
        if (open(entity, link)) return true;
        if (PortalTraversal.approachingOpening(entity, link)) return true;
        return PortalEntryAssist.approachable(entity, link) && exitClear(entity, link,
                entity.getBoundingBox().getCenter()
                        .add(PortalEntryAssist.alignment(entity.getBoundingBox(), link.entry())));
    }

    public static boolean exitClear(Entity entity, PortalNetwork.Link link, Vec3 entryCenter) {
        var world = entity.level();
        var frame = link.entry();
        // Projects the center onto the entry plane, so the exit box is placed as if the entity
        // were at the face, however far in front it stands.
        Vec3 planeCenter = entryCenter.subtract(frame.normal().scale(frame.distance(entryCenter)));
        var exitBox = exitBox(entity, link, planeCenter);
        if (!fits(exitBox, link.exit()) || !loaded(world, exitBox)) return false;
        var cut = cut(link.exit());
        var volume = Shapes.create(exitBox.deflate(EPSILON));
        // Each block collision has the exit's cut volume removed before the overlap test, so
        // blocks inside the opening behind the exit face never block. Deflating by EPSILON ignores
        // boxes that only touch.
        for (var collision : world.getBlockCollisions(null, exitBox.deflate(EPSILON))) {
            var blocker = Shapes.join(collision, cut, BooleanOp.ONLY_FIRST);
            if (Shapes.joinIsNotEmpty(blocker, volume, BooleanOp.AND)) return false;
        }
        return true;
    }

    /**
     * Stores the first link, in links order, whose entry face the box crosses (center in front by
     * less than its half-depth minus 0.012) and that is open. Otherwise, and for ineligible
     * entities, the record is cleared.
     */
    public static void remember(Entity entity) {
        if (!eligible(entity)) {
            STRADDLING.remove(entity);
            return;
        }
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            double distance = link.entry().distance(entity.getBoundingBox().getCenter());
            if (distance >= -EPSILON
                    && distance < radius(entity.getBoundingBox(), link.entry().normal()) - 0.012
                    && open(entity, link)) {
                STRADDLING.put(entity, link);
                return;
            }
        }
        STRADDLING.remove(entity);
    }

    /**
     * Refreshes the exiting record, then consumes the straddle record from remember, so each
     * record acts at most once. If the link still exists and is open, the entity is left alone.
     */
    public static void restoreSupport(Entity entity) {
        var exit = EXITING.get(entity);
        if (exit != null) exiting(entity, exit);
        var link = STRADDLING.remove(entity);
        if (link == null) return;
        if (PortalNetwork.links(entity.level()).contains(link) && open(entity, link)) return;
        var box = entity.getBoundingBox();
        var frame = link.entry();
        double distance = frame.distance(box.getCenter());
        // After the move the center sits at margin, just past the depth remember treats as
        // straddling. For radius 0.3 and distance 0.1, the correction is 0.188001.
        double margin = radius(box, frame.normal()) - 0.012 + 0.000001;
        double correction = margin - distance;
        if (correction <= 0.0
                || Math.abs(distance) > radius(box, frame.normal()) + 0.01
                || !fits(box, frame)) return;
        Vec3 move = frame.normal().scale(correction);
        var moved = box.move(move);
        if (!loaded(entity.level(), moved)
                || !entity.level().noCollision(entity, moved.deflate(EPSILON))) return;
        // Inward velocity along the normal is cancelled so the entity does not fall straight back.
        // Server players are teleported so the client adopts the corrected position.
        entity.setPos(entity.position().add(move));
        double inward = entity.getDeltaMovement().dot(frame.normal());
        if (inward < 0.0)
            entity.setDeltaMovement(entity.getDeltaMovement().subtract(frame.normal().scale(inward)));
        entity.needsSync = true;
        if (entity instanceof ServerPlayer player)
            player.connection.teleport(entity.getX(), entity.getY(), entity.getZ(),
                    entity.getYRot(), entity.getXRot());
    }

    /**
     * Returns the fraction of this movement at which the center reaches the entry plane: distance
     * 0.4 with a movement of 0.8 into the face gives 0.5. It returns infinity if the movement is
     * not toward the face, the center is already behind it, the plane is out of reach, or the
     * swept box misses the frame bounds.
     */
    public static double fraction(PortalFrame frame, AABB box, Vec3 movement) {
        double distance = frame.distance(box.getCenter());
        double approach = -movement.dot(frame.normal());
        if (approach <= EPSILON || distance < -EPSILON || distance > approach + EPSILON)
            return Double.POSITIVE_INFINITY;
        if (!box.expandTowards(movement).intersects(frame.bounds(EPSILON)))
            return Double.POSITIVE_INFINITY;
        return Mth.clamp(distance / approach, 0.0, 1.0);
    }

    private PortalAperture() {}
}
