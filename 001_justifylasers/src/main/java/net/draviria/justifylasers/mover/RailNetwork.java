/*
 * Keeps rail movers and their emitters loaded and findable on the server. track and remove index
 * live emitters per level, find picks the nearest valid rail segment for a mover, and routed and
 * valid decide whether two emitter positions form a segment. remember and forget persist lift
 * roots in RailStorage. wakeNear reloads the lifts stored near a player and hands each one to
 * keep, which adds chunk tickets around the mover, its rails and its deck.
 */
package net.draviria.justifylasers.mover;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.block.RailEmitterBlock;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.platform.PortalTickets;
import net.draviria.justifylasers.platform.RailStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class RailNetwork {
    /**
     * Weak keys let a discarded level drop out. Weak values let an emitter that nothing else
     * references be collected, after which find prunes its stale entry.
     */
    private static final Map<Level, Map<BlockPos, WeakReference<RailEmitterBlockEntity>>> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final TicketType TICKET = PortalTickets.RAIL;
    /**
     * Refreshes radius-2 tickets only on a server level, for a mover with a first rail set, when
     * some player is within 160 blocks of the deck center or 128 blocks of the block itself
     * (squared distances, e.g. 160*160 = 25600).
     */
    public static void keep(MoverBlockEntity be, BlockPos next) {
        if (!(be.getLevel() instanceof ServerLevel world) || be.railA() == null || world.players().isEmpty()) return;
        if (world.players().stream().noneMatch(p -> p.position().distanceToSqr(be.center()) < 160 * 160 || p.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) < 128 * 128)) return;
        // With no next target and no motion, tickets are re-added only every tenth game tick
        // instead of on every tick.
        if (next == null && !be.moving() && world.getGameTime() % 10 != 0) return;
        // The set merges positions that share a chunk, so each chunk gets a single ticket call;
        // the deck center's chunk is added whether or not next is given.
        HashSet<ChunkPos> chunks = new HashSet<>();
        chunks.add(ChunkPos.containing(be.getBlockPos())); chunks.add(ChunkPos.containing(be.railA())); chunks.add(ChunkPos.containing(be.railB()));
        if (next != null) chunks.add(ChunkPos.containing(next)); chunks.add(ChunkPos.containing(BlockPos.containing(be.center())));
        for (ChunkPos chunk : chunks) world.getChunkSource().addTicketWithRadius(TICKET, chunk, 2);
    }
    public static void remember(MoverBlockEntity be) {
        if (be.kind() != MoverKind.LIFT || be.railA() == null || !(be.getLevel() instanceof ServerLevel w)) return;
        // The stored chunk is the one holding the deck center, not the root, and setDirty runs
        // only when put reports a change.
        RailStorage storage = RailStorage.get(w); if (storage.data.put(be.getBlockPos(), ChunkPos.containing(BlockPos.containing(be.center())))) storage.setDirty();
    }
    public static void forget(Level world, BlockPos root) {
        if (!(world instanceof ServerLevel w)) return;
        RailStorage storage = RailStorage.get(w); if (storage.data.remove(root)) storage.setDirty();
    }
    public static void wakeNear(ServerPlayer player) {
        ServerLevel w = player.level(); RailStorage storage = RailStorage.get(w);
        // nearby returns a fresh set, so pruning stale roots from storage inside this loop does
        // not disturb the iteration; roots no longer holding a lift are dropped and the storage is
        // marked dirty.
        for (BlockPos root : storage.data.nearby(player.chunkPosition())) {
            w.getChunk(root); // load the root's chunk so its block entity can be read
            if (w.getBlockEntity(root) instanceof MoverBlockEntity be && be.kind() == MoverKind.LIFT) { be.wake(); keep(be, null); MovingPlatforms.track(be); } else if (storage.data.remove(root)) storage.setDirty();
        }
    }
    public record Track(BlockPos a, BlockPos b, Vec3 start, Vec3 end) {}
    public static void track(RailEmitterBlockEntity be) {
        if (be.getLevel() == null || be.isRemoved()) return;
        Map<BlockPos, WeakReference<RailEmitterBlockEntity>> m = WORLDS.computeIfAbsent(be.getLevel(), w -> new HashMap<>());
        WeakReference<RailEmitterBlockEntity> old = m.get(be.getBlockPos()); if (old == null || old.get() != be) m.put(be.getBlockPos(), new WeakReference<>(be));
    }
    public static void remove(RailEmitterBlockEntity be) {
        Map<BlockPos, WeakReference<RailEmitterBlockEntity>> m = WORLDS.get(be.getLevel());
        // The entry is removed only if it still refers to this entity, so an old emitter cannot
        // evict a newer one tracked at the same position.
        if (m != null) { WeakReference<RailEmitterBlockEntity> r = m.get(be.getBlockPos()); if (r != null && r.get() == be) m.remove(be.getBlockPos()); }
    }
    public static boolean distance(BlockPos a, BlockPos b) { double d = a.distSqr(b); return d >= 16 && d <= 128 * 128; }
    public static RailEmitterBlockEntity emitter(Level w, BlockPos p) { return p != null && w.hasChunkAt(p) && w.getBlockEntity(p) instanceof RailEmitterBlockEntity be ? be : null; }
    public static Vec3 point(BlockPos node) { return Vec3.atBottomCenterOf(node).add(0, 1.25, 0); }
    public static boolean routed(Level w, BlockPos a, BlockPos b) {
        RailEmitterBlockEntity first = emitter(w, a), second = emitter(w, b);
        return first != null && second != null && first.routed() && second.routed() && b.equals(first.next()) && a.equals(second.previous()) && distance(a, b);
    }
    public static boolean valid(Level w, BlockPos a, BlockPos b) {
        if (a != null && b != null && routed(w, a, b)) return true;
        RailEmitterBlockEntity first = emitter(w, a), second = emitter(w, b);
        // An emitter that is routed, but not part of this exact routed pair, cannot also form an
        // unrouted segment.
        if (first != null && first.routed() || second != null && second.routed()) return false;
        if (a == null || b == null || a.getY() != b.getY() || !w.hasChunkAt(a) || !w.hasChunkAt(b)) return false;
        BlockState sa = w.getBlockState(a), sb = w.getBlockState(b);
        if (!(sa.getBlock() instanceof RailEmitterBlock) || !(sb.getBlock() instanceof RailEmitterBlock)) return false;
        Direction direction = sa.getValue(RailEmitterBlock.FACING); int distance = a.distManhattan(b);
        // Unrouted ends must face each other along one axis, 5 to 128 blocks apart: a at (0,64,0)
        // facing east and b at (10,64,0) facing west gives Manhattan distance 10, a.relative(EAST,
        // 10) equals b, so the pair is valid.
        return distance >= 5 && distance <= 128 && a.relative(direction, distance).equals(b) && sb.getValue(RailEmitterBlock.FACING) == direction.getOpposite();
    }
    public static Track find(MoverBlockEntity device) {
        Level w = device.getLevel(); Map<BlockPos, WeakReference<RailEmitterBlockEntity>> emitters = WORLDS.get(w); if (emitters == null) return null;
        // The probe point for root (10,64,10) is (11, 64.25, 11); score keeps the smallest squared
        // distance seen.
        Vec3 center = Vec3.atBottomCenterOf(device.getBlockPos()).add(.5, .25, .5); Track best = null; double score = Double.POSITIVE_INFINITY;
        Iterator<WeakReference<RailEmitterBlockEntity>> it = emitters.values().iterator();
        while (it.hasNext()) {
            RailEmitterBlockEntity be = it.next().get();
            // Drops entries whose emitter was collected, removed, unloaded or replaced at that
            // position.
            if (be == null || be.isRemoved() || !w.hasChunkAt(be.getBlockPos()) || w.getBlockEntity(be.getBlockPos()) != be) { it.remove(); continue; }
            if (!valid(w, be.getBlockPos(), be.partner())) continue;
            MoverBlockEntity controller = MovingPlatforms.controller(w, be.getBlockPos());
            if (controller != null && controller != device) continue;
            // Routed segments run between node points 1.25 above each emitter's base; unrouted
            // ones start two blocks out from the beam origin and end two blocks short of the
            // partner.
            Vec3 start = be.routed() ? point(be.getBlockPos()) : be.beamOrigin().add(Vec3.atLowerCornerOf(be.facing().getUnitVec3i()).scale(2));
            Vec3 end = be.routed() ? point(be.partner()) : Vec3.atBottomCenterOf(be.partner()).add(0, .25, 0).subtract(Vec3.atLowerCornerOf(be.facing().getUnitVec3i()).scale(2));
            // Only a start level with the probe (within 0.01) and at most 2.5 blocks away
            // qualifies; a routed node at y+1.25 therefore matches only when its emitter sits one
            // block below the mover's root.
            double distance = start.distanceToSqr(center); if (Math.abs(start.y - center.y) < .01 && distance <= 2.5 * 2.5 && distance < score) { best = new Track(be.getBlockPos(), be.partner(), start, end); score = distance; }
        }
        return best;
    }
    private RailNetwork() {}
}
