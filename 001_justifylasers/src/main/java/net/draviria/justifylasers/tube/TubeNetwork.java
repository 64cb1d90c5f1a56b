/*
 * Keeps a section-keyed spatial index of tube block entities for each level and uses it to find
 * which tube path an entity is being carried along. track and remove keep the index current. near,
 * connected and flow only read it. Each entity's State caches the result within a tick and keeps
 * the entity on its current tube while it stays close to that tube's path.
 */
package net.draviria.justifylasers.tube;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TubeNetwork {
    /**
     * Levels are weak keys; only this outer map is synchronized, while the Index maps inside are
     * plain HashMaps.
     */
    private static final Map<Level, Index> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    // Tubes indexed by every section their inflated bounds touch, plus the section keys per tube root
    private static final class Index { final Map<Long, Map<BlockPos, WeakReference<VacuumTubeBlockEntity>>> cells = new HashMap<>(); final Map<BlockPos, List<Long>> roots = new HashMap<>(); }
    /**
     * Does nothing when this same entity is already indexed; a different entity at the same
     * position is unindexed first and then indexed again.
     */
    public static void track(VacuumTubeBlockEntity be) {
        if (be.getLevel() == null || be.isRemoved()) return;
        Index index = WORLDS.computeIfAbsent(be.getLevel(), l -> new Index());
        if (index.roots.containsKey(be.getBlockPos())) {
            var ref = index.cells.get(index.roots.get(be.getBlockPos()).get(0)).get(be.getBlockPos());
            if (ref != null && ref.get() == be) return;
            remove(be);
        }
        // Inflating by 3 lets a lookup in the entity's section alone find tubes up to 3 blocks
        // away: bounds at x 10..20 become 7..23, which covers sections 0 and 1.
        AABB box = be.bounds().inflate(3);
        List<Long> keys = new ArrayList<>(); var ref = new WeakReference<>(be);
        for (int x = (int) Math.floor(box.minX / 16); x <= Math.floor(box.maxX / 16); x++)
            for (int y = (int) Math.floor(box.minY / 16); y <= Math.floor(box.maxY / 16); y++)
                for (int z = (int) Math.floor(box.minZ / 16); z <= Math.floor(box.maxZ / 16); z++) {
                    long key = SectionPos.asLong(x, y, z); keys.add(key);
                    index.cells.computeIfAbsent(key, k -> new HashMap<>()).put(be.getBlockPos(), ref);
                }
        index.roots.put(be.getBlockPos(), List.copyOf(keys));
    }
    /**
     * Works by position, and drops any section map that becomes empty.
     */
    public static void remove(VacuumTubeBlockEntity be) {
        Index index = WORLDS.get(be.getLevel()); if (index == null) return;
        var keys = index.roots.remove(be.getBlockPos()); if (keys == null) return;
        for (long key : keys) {
            var cell = index.cells.get(key); if (cell == null) continue;
            cell.remove(be.getBlockPos()); if (cell.isEmpty()) index.cells.remove(key);
        }
    }
    /**
     * Only the section containing at is read; dead references, removed or replaced entities and
     * tubes in unloaded chunks are filtered out.
     */
    public static List<VacuumTubeBlockEntity> near(Level level, Vec3 at) {
        Index index = WORLDS.get(level); if (index == null) return List.of();
        var entries = index.cells.get(SectionPos.asLong((int) Math.floor(at.x / 16), (int) Math.floor(at.y / 16), (int) Math.floor(at.z / 16)));
        if (entries == null) return List.of(); List<VacuumTubeBlockEntity> result = new ArrayList<>();
        for (var ref : entries.values()) {
            VacuumTubeBlockEntity be = ref.get();
            if (be != null && !be.isRemoved() && level.hasChunkAt(be.getBlockPos()) && level.getBlockEntity(be.getBlockPos()) == be) result.add(be);
        }
        return result;
    }
    /**
     * A port counts as joined when another tube has a port within 0.01 of it whose normal points
     * the opposite way.
     */
    public static boolean connected(VacuumTubeBlockEntity be, int port) {
        Vec3 at = be.port(port); Direction normal = be.portNormal(port);
        for (VacuumTubeBlockEntity other : near(be.getLevel(), at)) {
            if (other == be) continue;
            for (int i = 0; i < other.kind().ports().size(); i++) if (other.portNormal(i) == normal.getOpposite() && other.port(i).distanceToSqr(at) < 1e-4) return true;
        }
        return false;
    }
    /**
     * Per-entity tracking. The age starts at Integer.MIN_VALUE so that it cannot match the first
     * tick.
     */
    public static final class State { WeakReference<VacuumTubeBlockEntity> owner; TubePath path; int age = Integer.MIN_VALUE; Vec3 position; Flow cached; }
    public static Flow flow(Entity entity) {
        Index index = WORLDS.get(entity.level()); BlockPos pos = entity.blockPosition();
        // Cheap early exit when the section of the entity's block has no tubes indexed.
        if (index == null || !index.cells.containsKey(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4))) return null;
        return flow(entity, ((FunnelMotion.Carrier) entity).justifylasers$funnelState().tube);
    }
    /**
     * The target lies speed/20 further along the path. If the chunk 1.5 blocks past the exit isn't
     * loaded, the target is capped short of the end by half the entity's larger size plus 0.15:
     * length 4 and size 0.6×1.8 give a cap of 2.95.
     */
    public record Flow(VacuumTubeBlockEntity tube, TubePath path, double along, Vec3 center) { public Vec3 velocity(Entity entity) { double speed = tube.speed() / 20.0; double next = along + speed; Vec3 end = tube.port(path.exit); BlockPos endBlock = BlockPos.containing(end.add(Vec3.atLowerCornerOf(tube.portNormal(path.exit).getUnitVec3i()).scale(1.5))); if (!entity.level().hasChunkAt(endBlock)) next = Math.min(next, path.length() - Math.max(entity.getBbWidth(), entity.getBbHeight()) * .5 - .15); Vec3 target = tube.toWorld(path.point(next)), delta = target.subtract(center); return FunnelMotion.approach(Vec3.ZERO, delta, Math.max(.12, speed + Math.min(.3, delta.length() * .15))); } }
    public static Flow flow(Entity entity, State state) {
        // Entities wider than 2.2 or taller than 2.8 are never carried.
        if (entity.getBbWidth() > 2.2 || entity.getBbHeight() > 2.8) return null;
        Vec3 center = entity.getBoundingBox().getCenter();
        // Within the same tick, a move of under 0.01 reuses the cached result.
        if (state.age == entity.tickCount && state.position != null && state.position.distanceToSqr(center) < 1.0E-4) return state.cached;
        state.age = entity.tickCount; state.position = center; state.cached = null;
        // Stick with the previous tube while the entity stays close to its path
        VacuumTubeBlockEntity old = state.owner == null ? null : state.owner.get();
        // The previous tube is kept only while it is still loaded in the same level and active,
        // and its output still matches the cached path's exit.
        if (old != null && !old.isRemoved() && old.getLevel() == entity.level() && old.active() && old.output() == state.path.exit) {
            Vec3 local = old.toLocal(center); double along = state.path.nearest(local);
            // These bounds are looser than those of a fresh search (-2, length + 0.1, 1.3), so an
            // entity near the edge doesn't flip between finding a tube and losing it.
            if (along >= -2.1 && along <= state.path.length() + .55 && local.distanceTo(state.path.point(along)) < 1.4) return state.cached = new Flow(old, state.path, along, center);
        }
        state.owner = null; state.path = null; double best = Double.POSITIVE_INFINITY;
        for (VacuumTubeBlockEntity tube : near(entity.level(), center)) {
            if (!tube.active()) continue;
            Vec3 local = tube.toLocal(center); int exit = tube.output();
            for (int entry = 0; entry < tube.kind().ports().size(); entry++) {
                // The exit is the tube's output port, and every other port is tried as an
                // entrance.
                if (entry == exit) continue; TubePath path = tube.path(entry, exit); double along = path.nearest(local), radial = local.distanceTo(path.point(along));
                if (along < -2 || along > path.length() + .1 || radial > 1.3) continue;
                // An entity more than 0.05 behind an entrance that is joined to another tube isn't
                // claimed here; only open entrances pull from up to 2 blocks out.
                if (along < -.05 && connected(tube, entry)) continue;
                // Each block behind the entrance adds 0.1: radial 0.5 at along -1 scores 0.6, and
                // the lowest score wins.
                double score = radial + Math.max(0, -along) * .1;
                if (score < best) { best = score; state.owner = new WeakReference<>(tube); state.path = path; state.cached = new Flow(tube, path, along, center); }
            }
        }
        // Null when no path matched; owner and path are left null, so the next search starts
        // fresh.
        return state.cached;
    }
    private TubeNetwork() {}
}
