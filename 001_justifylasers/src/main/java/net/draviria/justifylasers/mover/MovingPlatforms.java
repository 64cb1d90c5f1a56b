/*
 * Keeps a per-level index of mover block entities, bucketed by the chunk columns their index
 * bounds cover, and uses it to add mover collision boxes to collision queries and to push entities
 * when a panel changes pose. track and remove maintain the index, and nearby, collisions and
 * append read it while pruning dead entries. clear sweeps a proposed pose change against terrain
 * and affected entities, and carry then moves those entities and records a Ride for each. Three
 * thread-local scopes change what collisions returns, and each close restores the value seen when
 * the scope opened, so scopes must be closed in the reverse order they were opened.
 */
package net.draviria.justifylasers.mover;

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

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.portal.PortalCarry;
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

/** Dynamic collision and carrying for moving platforms. */
public final class MovingPlatforms {
    /**
     * Levels are held weakly so an unloaded level can be collected, and only this outer map is
     * synchronized; each Index uses plain HashMaps.
     */
    private static final Map<Level, Index> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * chunks maps a packed chunk key to the movers bucketed there; occupied is the reverse view,
     * giving the chunk keys each mover position was last placed in; carried maps an entity id to
     * its latest Ride; swept is the game time of the last aging pass, and its starting value makes
     * the first track call always age.
     */
    private static final class Index {
        final Map<Long, Map<BlockPos, WeakReference<MoverBlockEntity>>> chunks = new HashMap<>();
        final Map<BlockPos, Set<Long>> occupied = new HashMap<>();
        final Map<Integer, Ride> carried = new HashMap<>();
        long swept = Long.MIN_VALUE;
    }

    /**
     * tick is the game time the entity was moved, device is the mover's position, and supported
     * tells whether it was riding rather than only pushed.
     */
    private record Ride(long tick, BlockPos device, boolean supported) {}

    /**
     * close declares no checked exception, so try-with-resources blocks need no catch.
     */
    @FunctionalInterface public interface Scope extends AutoCloseable { @Override void close(); }

    /**
     * IGNORE holds one mover position that collisions skips, NATIVE is the nesting depth of
     * withoutPanels, and VALIDATING is the entity whose collision is being validated.
     */
    private static final ThreadLocal<BlockPos> IGNORE = new ThreadLocal<>();
    private static final ThreadLocal<Integer> NATIVE = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Entity> VALIDATING = new ThreadLocal<>();

    public static Scope withoutPanels() {
        // A counter rather than a flag, so nested scopes stack and panel boxes stay omitted until
        // the outermost one closes.
        int previous = NATIVE.get();
        NATIVE.set(previous + 1);
        return () -> NATIVE.set(previous);
    }

    public static Scope validation(Entity entity) {
        Entity previous = VALIDATING.get();
        VALIDATING.set(entity);
        // Removing instead of storing null keeps the thread-local empty once the outermost scope
        // closes.
        return () -> { if (previous == null) VALIDATING.remove();
            else VALIDATING.set(previous); };
    }

    public static Scope without(MoverBlockEntity be) {
        BlockPos previous = IGNORE.get();
        IGNORE.set(be.getBlockPos());
        return () -> { if (previous == null) IGNORE.remove(); else IGNORE.set(previous); };
    }

    /**
     * With no scope open the stored value is null, so equals returns false and nothing is ignored.
     */
    public static boolean ignores(BlockPos root) { return root.equals(IGNORE.get()); }

    private static long chunk(int x, int z) { return ChunkPos.pack(x, z); }

    public static MoverBlockEntity controller(Level level, BlockPos emitter) {
        // Scans every bucket, so a mover spanning several chunks may be seen more than once; the
        // first live match is returned. A match also needs its chunk loaded and the block entity
        // at its position to be this same instance.
        Index index = WORLDS.get(level);
        if (index == null) return null;
        for (var bucket : index.chunks.values()) for (var ref : bucket.values()) {
            MoverBlockEntity be = ref.get();
            if (be != null && !be.isRemoved() && be.usesRail(emitter)
                    && level.hasChunkAt(be.getBlockPos())
                    && level.getBlockEntity(be.getBlockPos()) == be) {
                return be;
            }
        }
        return null;
    }

    public static void track(MoverBlockEntity be) {
        Level level = be.getLevel();
        // A mover with no level or already removed is not indexed.
        if (level == null || be.isRemoved()) return;
        Index index = WORLDS.computeIfAbsent(level, key -> new Index());
        BlockPos pos = be.getBlockPos();
        RailNetwork.remember(be);
        // Ride records are aged at most once per game tick, however many movers are tracked in it.
        if (index.swept != level.getGameTime()) {
            index.swept = level.getGameTime();
            // Age out stale ride records once per tick.
            index.carried.values().removeIf(r -> level.getGameTime() - r.tick > 4);
        }
        AABB area = be.indexBounds();
        Set<Long> occupied = new HashSet<>();
        // A shift by 4 turns a block coordinate into a chunk coordinate, with floor before it so
        // negatives round down; bounds from x = -1 to x = 17 cover chunk columns -1, 0 and 1.
        for (int x = Mth.floor(area.minX) >> 4; x <= Mth.floor(area.maxX) >> 4; x++)
            for (int z = Mth.floor(area.minZ) >> 4; z <= Mth.floor(area.maxZ) >> 4; z++)
                occupied.add(chunk(x, z));
        Set<Long> previous = index.occupied.put(pos, occupied);
        // Drops this mover from buckets it no longer covers, deleting buckets left empty, before
        // adding it to the ones it now covers.
        if (previous != null) for (long key : previous) if (!occupied.contains(key)) {
            var bucket = index.chunks.get(key);
            if (bucket != null) { bucket.remove(pos); if (bucket.isEmpty()) index.chunks.remove(key); }
        }
        for (int x = Mth.floor(area.minX) >> 4; x <= Mth.floor(area.maxX) >> 4; x++)
            for (int z = Mth.floor(area.minZ) >> 4; z <= Mth.floor(area.maxZ) >> 4; z++) {
                var bucket = index.chunks.computeIfAbsent(chunk(x, z), key -> new HashMap<>());
                var ref = bucket.get(pos);
                // The weak reference is replaced only when it is missing, cleared or points at
                // another instance at the same position.
                if (ref == null || ref.get() != be) bucket.put(pos, new WeakReference<>(be));
            }
    }

    public static void remove(MoverBlockEntity be) {
        Index index = WORLDS.get(be.getLevel());
        if (index == null) return;
        index.occupied.remove(be.getBlockPos());
        // Scans every bucket instead of using occupied, and removes an entry only when it refers
        // to this exact instance.
        for (var it = index.chunks.values().iterator(); it.hasNext();) {
            var bucket = it.next();
            var ref = bucket.get(be.getBlockPos()); if (ref != null && ref.get() == be) bucket.remove(be.getBlockPos());
            if (bucket.isEmpty()) it.remove();
        }
    }

    /** Movers whose collision bounds intersect the query, looked up by chunk. */
    public static java.util.List<MoverBlockEntity> nearby(Level level, AABB query) {
        // Entries that are cleared, removed, in an unloaded chunk or replaced at their position
        // are pruned on the way. The LinkedHashSet removes movers seen in several buckets while
        // keeping first-seen order, and the result is an immutable copy.
        Index index = WORLDS.get(level);
        if (index == null) return List.of();
        LinkedHashSet<MoverBlockEntity> result = new LinkedHashSet<>();
        for (int x = Mth.floor(query.minX) >> 4; x <= Mth.floor(query.maxX) >> 4; x++)
            for (int z = Mth.floor(query.minZ) >> 4; z <= Mth.floor(query.maxZ) >> 4; z++) {
                var bucket = index.chunks.get(chunk(x, z));
                if (bucket == null) continue;
                for (var it = bucket.values().iterator(); it.hasNext();) {
                    MoverBlockEntity be = it.next().get();
                    if (be == null || be.isRemoved() || !level.hasChunkAt(be.getBlockPos())
                            || level.getBlockEntity(be.getBlockPos()) != be) it.remove();
                    else if (be.collisionBounds().intersects(query)) result.add(be);
                }
                // A bucket emptied by pruning is dropped so later queries skip it.
                if (bucket.isEmpty()) index.chunks.remove(chunk(x, z));
            }
        return List.copyOf(result);
    }

    public static List<VoxelShape> collisions(Level level, AABB query) {
        ArrayList<VoxelShape> shapes = new ArrayList<>();
        for (MoverBlockEntity be : nearby(level, query)) {
            // Set by without(), which clear and carry use so a mover does not collide with itself.
            if (ignores(be.getBlockPos())) continue;
            // With no validation scope open the entity is null and tolerates returns false.
            boolean recentRider = tolerates(be, VALIDATING.get());
            // Recent riders being validated get the validation shaft instead of the regular one.
            AABB column = recentRider ? be.validationShaft() : be.shaft();
            if (column != null && column.intersects(query))
                shapes.add(Shapes.create(column));
            for (AABB local : be.structure()) if (local.intersects(query))
                shapes.add(Shapes.create(local));
            for (AABB local : be.enclosure(be.pose())) if (local.intersects(query))
                shapes.add(Shapes.create(local));
            // Panel boxes are left out inside withoutPanels() and for recent riders.
            if (NATIVE.get() == 0 && !recentRider) for (AABB local : be.pose().boxes())
                if (local.intersects(query)) shapes.add(Shapes.create(local));
        }
        return shapes;
    }

    private static boolean tolerates(MoverBlockEntity be, Entity entity) {
        // Passes only for an entity in the mover's level whose latest Ride is a supported ride on
        // this mover within the last 4 ticks and which recentSupport still accepts.
        if (entity == null || entity.level() != be.getLevel()) return false;
        Index index = WORLDS.get(be.getLevel());
        if (index == null) return false;
        Ride ride = index.carried.get(entity.getId());
        return ride != null && ride.supported
                && be.getLevel().getGameTime() - ride.tick <= 4
                && ride.device.equals(be.getBlockPos())
                && be.recentSupport(entity.getBoundingBox());
    }

    public static Iterable<VoxelShape> append(Level level, AABB query, Iterable<VoxelShape> original) {
        // The extra shapes are computed once here, but each iterator() call starts fresh iterators
        // over both sources, yielding original first and then the mover shapes.
        List<VoxelShape> extra = collisions(level, query);
        // With no mover shapes the original iterable is returned unchanged.
        if (extra.isEmpty()) return original;
        return () -> new java.util.Iterator<>() {
            final java.util.Iterator<VoxelShape> primary = original.iterator();
            final java.util.Iterator<VoxelShape> secondary = extra.iterator();
            @Override public boolean hasNext() { return primary.hasNext() || secondary.hasNext(); }
            @Override public VoxelShape next() { return primary.hasNext() ? primary.next() : secondary.next(); }
        };
    }

    private static boolean actor(Entity e) {
        return e.isAlive() && !e.isSpectator() && !e.noPhysics && !e.isPassenger()
                // Entities held through a portal are not moved by platforms.
                && !PortalCarry.isHeld(e);
    }

    /**
     * A 0.16 upward speed while airborne rules out riding, so jumping entities are not pulled back
     * down; 0.13 is how far above the top face the feet may sit.
     */
    private static boolean rider(Entity e, PanelPose pose) {
        // Entities rising fast while airborne are not riders.
        return actor(e) && (!(e.getDeltaMovement().y > 0.16D) || e.onGround())
                && pose.supports(e.getBoundingBox(), 0.13D);
    }

    /** A rider on the pose, or an entity recently supported by this mover. */
    private static boolean riding(MoverBlockEntity be, Entity e, PanelPose pose) {
        // Falls back to the recent ride record so an entity that briefly loses contact while the
        // panel moves is still treated as a rider.
        if (rider(e, pose)) return true;
        if (e.getDeltaMovement().y > 0.16D && !e.onGround()) return false;
        Index index = WORLDS.get(be.getLevel());
        Ride contact = index == null ? null : index.carried.get(e.getId());
        return contact != null && contact.supported && contact.device.equals(be.getBlockPos())
                && be.getLevel().getGameTime() - contact.tick <= 4
                && be.recentSupport(e.getBoundingBox());
    }

    private static Vec3 transport(Entity e, PanelPose before, PanelPose next, boolean riding) {
        // Displacement that keeps the entity at the same local position relative to the panel.
        Vec3 delta = before.carry(e.position(), next);
        if (riding) {
            // Riders instead take the support height found under their shifted box; feet at y 64.0
            // and a top at 64.5 give a vertical delta of 0.5. NaN (tilted panel) or negative
            // infinity (no box under the footprint) is not finite, so the rigid delta is kept.
            double top = next.supportHeight(e.getBoundingBox().move(delta));
            if (Double.isFinite(top)) delta = new Vec3(delta.x, top - e.getY(), delta.z);
        }
        return delta;
    }

    private static boolean terrainClear(Level level, AABB box) {
        // Fails for boxes outside build height or the world border, in an unloaded chunk, or
        // overlapping any block collision shape.
        if (level.isOutsideBuildHeight(BlockPos.containing(box.minX, box.minY, box.minZ))
                || level.isOutsideBuildHeight(BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                || !level.getWorldBorder().isWithinBounds(box)) return false;
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        for (VoxelShape shape : level.getBlockCollisions(null, box))
            if (Shapes.joinIsNotEmpty(shape, Shapes.create(box), BooleanOp.AND)) return false;
        return true;
    }

    /** Validate an atomic panel move and all current/supported riders as one swept snapshot. */
    public static boolean clear(MoverBlockEntity be, PanelPose before, PanelPose next) {
        // A pose that is the same object, or whose center moves under 1e-6 with an almost
        // unchanged rotation, needs no checks.
        if (before == next || (before.center().distanceToSqr(next.center()) < 1.0E-12
                && Math.abs(before.rotation().dot(next.rotation())) > 0.999999D)) return true;
        Level level = be.getLevel();
        AABB sweep = before.bounds().minmax(next.bounds());
        // While the scope is open, collisions skips this mover.
        try (Scope ignored = without(be)) {
            // The clamp keeps rounding above 1 from making acos return NaN; 2·acos(|dot|) is the
            // turn angle in radians.
            double angle = 2.0D * Math.acos(Math.min(1.0F,
                    Math.abs(before.rotation().dot(next.rotation()))));
            // One step per 0.08 blocks of travel or 0.035 radians of turn, whichever needs more;
            // moving 1 block without turning gives 13 steps.
            int steps = Math.max(1, Math.max((int) Math.ceil(
                    before.center().distanceTo(next.center()) / 0.08D),
                    (int) Math.ceil(angle / 0.035D)));
            for (int i = 1; i <= steps; i++) {
                double t = i / (double) steps;
                // Intermediate poses use next's half extents throughout.
                PanelPose pose = new PanelPose(before.center().lerp(next.center(), t),
                        next.half(), before.rotation().slerp(next.rotation(), (float) t));
                // The 0.002 shrink keeps boxes that only touch terrain from counting as blocked.
                for (AABB box : pose.boxes()) if (!terrainClear(level, box.deflate(0.002D)))
                    return false;
                for (AABB box : be.enclosure(pose)) if (!terrainClear(level, box.deflate(0.002D)))
                    return false;
            }
            // The query is stretched 2.1 upward and downward to reach entities standing on the
            // panel.
            for (Entity e : level.getEntities((Entity) null,
                    sweep.inflate(0.05D, 2.1D, 0.05D), MovingPlatforms::actor)) {
                // Only riders and entities the new pose would overlap must be able to make their
                // own swept move.
                if (!riding(be, e, before) && !next.intersects(e.getBoundingBox())) continue;
                Vec3 delta = transport(e, before, next, riding(be, e, before));
                if (!terrainClear(level, e.getBoundingBox().expandTowards(delta).deflate(0.015D)))
                    return false;
            }
            return true;
        }
    }

    /** Move riders and entities in the path of the panel from one pose to the next. */
    public static void carry(MoverBlockEntity be, PanelPose before, PanelPose next) {
        Level level = be.getLevel();
        // Same early exit as clear, so no ride records are written for a pose change too small to
        // matter.
        if (before == next || (before.center().distanceToSqr(next.center()) < 1.0E-12
                && Math.abs(before.rotation().dot(next.rotation())) > 0.999999D)) return;
        Index index = WORLDS.get(level);
        // No index means no mover was ever tracked in this level.
        if (index == null) return;
        for (Entity e : level.getEntities((Entity) null,
                before.bounds().minmax(next.bounds()).inflate(0.08D, 2.1D, 0.08D),
                MovingPlatforms::actor)) {
            Ride ride = index.carried.get(e.getId());
            // PhysicalCubeEntity instances are never moved here.
            if (e instanceof PhysicalCubeEntity) continue;
            // On the client only locally authoritative entities are moved.
            if (level.isClientSide() && !e.isLocalInstanceAuthoritative()) continue;
            // Carry each entity at most once per tick.
            if (ride != null && ride.tick == level.getGameTime()) continue;
            boolean riding = riding(be, e, before);
            if (!riding && !next.intersects(e.getBoundingBox())) continue;
            Vec3 delta = transport(e, before, next, riding);
            // For displacements under about 1e-7 nothing moves and no Ride is recorded.
            if (delta.lengthSqr() < 1.0E-14D) continue;
            // The entity's move ignores this mover's shapes, so it is not blocked by the panel
            // carrying it.
            try (Scope ignored = without(be)) {
                e.move(MoverType.SHULKER, delta);
            }
            if (riding) {
                // Riders are treated as grounded so riding the panel does not build up fall
                // distance.
                e.fallDistance = 0.0D;
                e.setOnGround(true);
            }
            index.carried.put(e.getId(),
                    new Ride(level.getGameTime(), be.getBlockPos(), riding));
        }
    }

    private MovingPlatforms() {}
}
