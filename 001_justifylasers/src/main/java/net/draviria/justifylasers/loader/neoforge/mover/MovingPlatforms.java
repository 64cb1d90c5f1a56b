/*
 * Keeps a per-level spatial index of mover block entities and uses it in three ways: adding their
 * shaft, structure, enclosure and panel boxes to collision queries, testing whether a panel move
 * is free of terrain, and dragging riding or struck entities along with the panel. track files a
 * mover under the chunks its index bounds cover, and nearby reads only the chunks a query touches,
 * pruning dead entries as it goes. carry records each moved entity as a Ride, which riding and
 * tolerates read to keep a rider attached for up to four ticks. Thread-local scopes change what
 * collisions returns while they are open.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.neoforge.portal.PortalCarry;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MovingPlatforms {
    // Last carry of an entity: the tick, the mover that moved it and whether it was supported.
    private record Ride(long tick, BlockPos device, boolean supported) {}

    private static final class Index {
        // movers bucketed by every chunk their index bounds cover
        final Map<Long, Map<BlockPos, WeakReference<MoverBlockEntity>>> chunks = new HashMap<>();
        // chunks each mover root currently occupies, so stale buckets can be cleared
        final Map<BlockPos, Set<Long>> occupied = new HashMap<>();
        // last ride per entity id
        final Map<Integer, Ride> carried = new HashMap<>();
        /**
         * Game time of the last ride prune; starting at Long.MIN_VALUE makes the first track call
         * in a level prune.
         */
        long swept = Long.MIN_VALUE;
    }

    /**
     * Weak keys let an unloaded Level and its index be collected; the wrapper synchronizes map
     * access only, not the Index objects inside.
     */
    private static final Map<Level, Index> WORLDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * close() is redeclared without a checked exception so scopes fit try-with-resources without
     * catch blocks.
     */
    public interface Scope extends AutoCloseable {
        @Override void close();
    }

    private static final ThreadLocal<BlockPos> IGNORE = new ThreadLocal<>();
    /**
     * Nesting depth of withoutPanels scopes on this thread; panel boxes are added only at zero.
     */
    private static final ThreadLocal<Integer> NATIVE =
            ThreadLocal.withInitial(() -> 0);

    // entity currently being validated; its recent supporting mover is relaxed
    private static final ThreadLocal<net.minecraft.world.entity.Entity> VALIDATING =
            new ThreadLocal<>();

    // While open, panel boxes are left out of the collision overlay.
    public static Scope withoutPanels() {
        // Each scope restores the value seen when it opened, so scopes must close in reverse order
        // of opening.
        int previous = NATIVE.get();
        NATIVE.set(previous + 1);
        return () -> NATIVE.set(previous);
    }

    /**
     * Marks the entity under check so collisions gives it the validation shaft and no panel boxes
     * on a mover it recently stood on.
     */
    public static Scope validation(net.minecraft.world.entity.Entity entity) {
        var previous = VALIDATING.get();
        VALIDATING.set(entity);
        return () -> {
            if (previous == null) VALIDATING.remove();
            else VALIDATING.set(previous);
        };
    }

    // While open, the given mover is excluded from its own collision queries.
    public static Scope without(MoverBlockEntity be) {
        BlockPos previous = IGNORE.get();
        IGNORE.set(be.getBlockPos());
        return () -> {
            if (previous == null) IGNORE.remove();
            else IGNORE.set(previous);
        };
    }

    public static boolean ignores(BlockPos root) {
        return root.equals(IGNORE.get());
    }

    private static long chunk(int x, int z) {
        return ChunkPos.pack(x, z);
    }

    // Finds the loaded mover that uses the rail at the given position.
    public static MoverBlockEntity controller(Level w, BlockPos emitter) {
        // Scans every bucket, because rails are not indexed by chunk; the first live mover using
        // the rail wins.
        var index = WORLDS.get(w);
        if (index == null) return null;
        for (var bucket : index.chunks.values())
            for (var ref : bucket.values()) {
                var be = ref.get();
                // The block entity must still be the one the level holds at its position, which
                // rules out unloaded or replaced movers.
                if (be != null && !be.isRemoved()
                        && be.usesRail(emitter) && w.hasChunkAt(be.getBlockPos())
                        && w.getBlockEntity(be.getBlockPos()) == be)
                    return be;
            }
        return null;
    }

    public static void track(MoverBlockEntity be) {
        Level w = be.getLevel();
        if (w == null || be.isRemoved()) return;
        Index index = WORLDS.computeIfAbsent(w, ignored -> new Index());
        BlockPos p = be.getBlockPos();
        RailNetwork.remember(be);

        // swept limits the prune to one pass per game time however many movers track in that tick.
        if (index.swept != w.getGameTime()) {
            index.swept = w.getGameTime();
            // once per tick, forget rides older than four ticks
            index.carried.values().removeIf(ride ->
                    w.getGameTime() - ride.tick > 4L);
        }
        // drop the mover from buckets it no longer covers, then register it in the current ones
        AABB area = be.indexBounds();
        // Block coordinates become chunk coordinates by floor then >> 4: x from -0.5 to 17.2 gives
        // chunks -1 through 1.
        var occupied = new HashSet<Long>();
        for (int x = Mth.floor(area.minX) >> 4; x <= Mth.floor(area.maxX) >> 4; x++)
            for (int z = Mth.floor(area.minZ) >> 4; z <= Mth.floor(area.maxZ) >> 4; z++)
                occupied.add(chunk(x, z));
        // put returns the set from the previous call, so only buckets the mover has left lose it.
        var previous = index.occupied.put(p, occupied);
        if (previous != null) for (long key : previous) {
            if (occupied.contains(key)) continue;
            var bucket = index.chunks.get(key);
            if (bucket != null) {
                bucket.remove(p);
                if (bucket.isEmpty()) index.chunks.remove(key);
            }
        }
        for (int x = Mth.floor(area.minX) >> 4; x <= Mth.floor(area.maxX) >> 4; x++)
            for (int z = Mth.floor(area.minZ) >> 4; z <= Mth.floor(area.maxZ) >> 4; z++) {
                var bucket = index.chunks.computeIfAbsent(chunk(x, z),
                        ignored -> new HashMap<>());
                // only replace a missing or stale reference
                var ref = bucket.get(p);
                if (ref == null || ref.get() != be)
                    bucket.put(p, new WeakReference<>(be));
            }
    }

    /**
     * Unlinks the mover from buckets only where the stored reference is this instance, so a newer
     * block entity tracked at the same position stays listed.
     */
    public static void remove(MoverBlockEntity be) {
        var index = WORLDS.get(be.getLevel());
        if (index == null) return;
        index.occupied.remove(be.getBlockPos());
        var it = index.chunks.values().iterator();
        while (it.hasNext()) {
            var bucket = it.next();
            var ref = bucket.get(be.getBlockPos());
            if (ref != null && ref.get() == be) bucket.remove(be.getBlockPos());
            if (bucket.isEmpty()) it.remove();
        }
    }

    /**
     * The LinkedHashSet drops movers listed in several chunks a second time while keeping
     * first-seen order; the result is an immutable copy.
     */
    public static List<MoverBlockEntity> nearby(Level w, AABB query) {
        var index = WORLDS.get(w);
        if (index == null) return List.of();
        var result = new LinkedHashSet<MoverBlockEntity>();
        for (int x = Mth.floor(query.minX) >> 4; x <= Mth.floor(query.maxX) >> 4; x++)
            for (int z = Mth.floor(query.minZ) >> 4; z <= Mth.floor(query.maxZ) >> 4; z++) {
                var bucket = index.chunks.get(chunk(x, z));
                if (bucket == null) continue;
                var it = bucket.values().iterator();
                while (it.hasNext()) {
                    var be = it.next().get();
                    if (be == null || be.isRemoved() || !w.hasChunkAt(be.getBlockPos())
                            || w.getBlockEntity(be.getBlockPos()) != be) {
                        // collected, removed, unloaded or replaced; prune it here
                        it.remove();
                    } else if (be.collisionBounds().intersects(query)) result.add(be);
                }
                if (bucket.isEmpty()) index.chunks.remove(chunk(x, z));
            }
        return List.copyOf(result);
    }

    /**
     * For each nearby mover except the ignored one, adds its shaft column, structure boxes,
     * enclosure at the current pose and, outside withoutPanels and unless the validating entity is
     * its recent rider, the panel boxes.
     */
    public static List<VoxelShape> collisions(Level w, AABB query) {
        var shapes = new ArrayList<VoxelShape>();
        for (MoverBlockEntity be : nearby(w, query)) {
            if (ignores(be.getBlockPos())) continue;
            // a recent rider being validated gets the validation shaft and no panel boxes
            boolean recentRider = tolerates(be, VALIDATING.get());
            AABB column = recentRider
                ? be.validationShaft() : be.shaft();
            if (column != null && column.intersects(query)) shapes.add(Shapes.create(column));
            for (AABB b : be.structure()) if (b.intersects(query)) shapes.add(Shapes.create(b));
            for (AABB b : be.enclosure(be.pose()))
                if (b.intersects(query)) shapes.add(Shapes.create(b));
            if (NATIVE.get() == 0 && !recentRider)
                for (AABB b : be.pose().boxes()) if (b.intersects(query)) shapes.add(Shapes.create(b));
        }
        return shapes;
    }

    /**
     * A null entity, another level or a missing index gives false; otherwise this needs a
     * supported ride on this very mover no older than four ticks.
     */
    private static boolean tolerates(MoverBlockEntity be, net.minecraft.world.entity.Entity entity) {
        if (entity == null || entity.level() != be.getLevel()) return false;
        var index = WORLDS.get(be.getLevel());
        if (index == null) return false;
        var ride = index.carried.get(entity.getId());
        return ride != null && ride.supported
                && be.getLevel().getGameTime() - ride.tick <= 4L
                && ride.device.equals(be.getBlockPos())
                && be.recentSupport(entity.getBoundingBox());
    }

    /**
     * Collisions are computed once, when append is called; the iterable yields the original shapes
     * then the mover shapes, and original is returned untouched when there are none.
     */
    public static Iterable<VoxelShape> append(
            Level w, AABB query, Iterable<VoxelShape> original) {
        List<VoxelShape> extra = collisions(w, query);
        if (extra.isEmpty()) return original;
        return () -> new Iterator<>() {
            final Iterator<VoxelShape> a = original.iterator(), b = extra.iterator();
            @Override public boolean hasNext() { return a.hasNext() || b.hasNext(); }
            @Override public VoxelShape next() { return a.hasNext() ? a.next() : b.next(); }
        };
    }

    private static boolean actor(net.minecraft.world.entity.Entity e) {
        return e.isAlive() && !e.isSpectator() && !e.noPhysics
                && !e.isPassenger() && !PortalCarry.isHeld(e);
    }

    /**
     * Rising faster than 0.16 per tick disqualifies an airborne entity; the feet must sit within
     * 0.13 above a supporting pose.
     */
    private static boolean rider(net.minecraft.world.entity.Entity e, PanelPose pose) {
        return actor(e)
                && (!(e.getDeltaMovement().y > 0.16) || e.onGround())
                && pose.supports(e.getBoundingBox(), 0.13);
    }

    /**
     * An airborne entity rising faster than 0.16 has left the panel and is released; otherwise a
     * recent supported ride keeps it attached.
     */
    private static boolean riding(MoverBlockEntity be, net.minecraft.world.entity.Entity e, PanelPose pose) {
        if (rider(e, pose)) return true;
        if (e.getDeltaMovement().y > 0.16 && !e.onGround()) return false;
        // otherwise fall back to a supported ride on this mover within the last four ticks
        var index = WORLDS.get(be.getLevel());
        var contact = index == null ? null : index.carried.get(e.getId());
        return contact != null && contact.supported
                && contact.device.equals(be.getBlockPos())
                && be.getLevel().getGameTime() - contact.tick <= 4L
                && be.recentSupport(e.getBoundingBox());
    }

    // Rigid displacement of the entity from one pose to the next; riders are snapped onto the panel top.
    private static Vec3 transport(net.minecraft.world.entity.Entity e, PanelPose before,
                                  PanelPose next, boolean riding) {
        // The position goes into the panel's local frame and back out at the next pose, so a rider
        // turns and shifts with the panel.
        Vec3 delta = before.carry(e.position(), next);
        if (riding) {
            // Only y is replaced, using the box already moved: feet at 64.0 with a next top of
            // 64.5 give dy 0.5; NaN or negative infinity keeps the rigid delta.
            double top = next.supportHeight(e.getBoundingBox().move(delta));
            if (Double.isFinite(top)) delta = new Vec3(delta.x, top - e.getY(), delta.z);
        }
        return delta;
    }

    // True if the box is inside build height, the world border and loaded chunks, and hits no block.
    private static boolean terrainClear(Level w, AABB box) {
        if (w.isOutsideBuildHeight(BlockPos.containing(box.minX, box.minY, box.minZ))
                || w.isOutsideBuildHeight(BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                || !w.getWorldBorder().isWithinBounds(box))
            return false;
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                if (!w.hasChunk(x, z)) return false;
        // Each returned shape must really overlap the box before it counts.
        for (VoxelShape shape : w.getBlockCollisions(null, box))
            if (Shapes.joinIsNotEmpty(shape, Shapes.create(box), BooleanOp.AND)) return false;
        return true;
    }

    // Whether the panel can move from one pose to the next without hitting terrain,
    // including the entities it would carry along.
    public static boolean clear(MoverBlockEntity be, PanelPose before, PanelPose next) {
        // Same object, or centers within 1e-6 and rotations with |dot| above 0.999999, count as no
        // move; the absolute value is used because q and -q are the same rotation.
        if (before == next || (before.center().distanceToSqr(next.center()) < 1e-12 &&
                Math.abs(before.rotation().dot(next.rotation())) > 0.999999))
            return true;
        Level w = be.getLevel();
        AABB sweep = before.bounds().minmax(next.bounds());
        // Inside this scope collisions() skips this mover.
        try (var ignored = without(be)) {
            // sample the movement finely enough in both translation and rotation
            double radians = 2.0 * Math.acos(Math.min(1.0f,
                    Math.abs(before.rotation().dot(next.rotation()))));
            // One sample per 0.08 blocks or 0.035 radians, whichever needs more: a 0.5 block move
            // gives ceil(6.25) = 7, a 90 degree turn ceil(44.9) = 45; sampling starts at i = 1, so
            // the before pose is not rechecked.
            int samples = Math.max(1, Math.max(
                    (int) Math.ceil(before.center().distanceTo(next.center()) / 0.08),
                    (int) Math.ceil(radians / 0.035)));
            for (int i = 1; i <= samples; i++) {
                double t = i / (double) samples;
                // Every sample uses next.half, so a size change is tested at the new size.
                var pose = new PanelPose(before.center().lerp(next.center(), t),
                        next.half(), before.rotation().slerp(next.rotation(), (float) t));
                for (AABB box : pose.boxes())
                    if (!terrainClear(w, box.deflate(0.002))) return false;
                for (AABB enclosure : be.enclosure(pose))
                    if (!terrainClear(w, enclosure.deflate(0.002))) return false;
            }

            // The sweep reaches 2.1 up and down for entities standing on the panel; each rider, or
            // entity the next pose overlaps, must be able to follow its carry path with 0.015 of
            // slack.
            for (var e : w.getEntities((net.minecraft.world.entity.Entity) null,
                    sweep.inflate(0.05, 2.1, 0.05), MovingPlatforms::actor)) {
                if (!riding(be, e, before) && !next.intersects(e.getBoundingBox())) continue;
                Vec3 carry = transport(e, before, next, riding(be, e, before));
                if (!terrainClear(w, e.getBoundingBox().expandTowards(carry).deflate(0.015)))
                    return false;
            }
            return true;
        }
    }

    // Moves riders and entities hit by the panel along with it.
    public static void carry(MoverBlockEntity be, PanelPose before, PanelPose next) {
        Level w = be.getLevel();
        if (before == next || (before.center().distanceToSqr(next.center()) < 1e-12 &&
                Math.abs(before.rotation().dot(next.rotation())) > 0.999999))
            return;
        // The index is needed because every carried entity is recorded in it.
        var index = WORLDS.get(w);
        if (index == null) return;

        for (var e : w.getEntities((net.minecraft.world.entity.Entity) null,
                        before.bounds().minmax(next.bounds()).inflate(0.08, 2.1, 0.08),
                        MovingPlatforms::actor)) {
            if (e instanceof PhysicalCubeEntity) continue;
            // on the client, only move entities this side is authoritative for
            if (w.isClientSide() && !e.isLocalInstanceAuthoritative()) continue;
            // carry each entity at most once per tick
            var ride = index.carried.get(e.getId());
            // The first mover to carry an entity in a tick claims it, so overlapping movers never
            // move it twice.
            if (ride != null && ride.tick == w.getGameTime()) continue;
            boolean riding = riding(be, e, before);
            if (!riding && !next.intersects(e.getBoundingBox())) continue;
            Vec3 carry = transport(e, before, next, riding);
            // Displacements under 1e-7 blocks are skipped and leave no ride record.
            if (carry.lengthSqr() < 1e-14) continue;
            // Inside without(be) the entity is not stopped by this mover's own collision shapes.
            try (var ignored = without(be)) {
                e.move(net.minecraft.world.entity.MoverType.SHULKER, carry);
            }
            // Carried riders lose their fall distance and count as on the ground.
            if (riding) { e.fallDistance = 0.0; e.setOnGround(true); }
            // Non-riders are stored with supported false, so the ride fallbacks only use rides
            // where the entity stood on the panel.
            index.carried.put(e.getId(), new Ride(w.getGameTime(), be.getBlockPos(), riding));
        }
    }

    private MovingPlatforms() {}
}
