/*
 * Keeps lift movers' chunks loaded and finds the rail track a mover sits on. Emitters register in
 * a per-level map of weak references through track/remove, and find scans that map, pruning dead
 * entries, to pick the nearest valid track start. A pair of emitters forms a track either as a
 * routed link or, when neither end is routed, as two emitters on one axis facing each other. Lift
 * roots are also saved in RailStorage through remember/forget, so wakeNear can load and wake lifts
 * near a player.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.block.RailEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.PortalTickets;
import net.draviria.justifylasers.loader.neoforge.platform.RailStorage;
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
    public static void keep(MoverBlockEntity be, BlockPos next) {
        // Tickets are only added on a server, for a mover with a rail, when some player is within
        // 160 blocks of its center or 128 blocks of its block.
        if (!(be.getLevel() instanceof ServerLevel world) || be.railA() == null || world.players().isEmpty()) return;
        if (world.players().stream().noneMatch(player -> player.position().distanceToSqr(be.center()) < 160.0 * 160.0 || player.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) < 128.0 * 128.0)) return;
        // An idle mover with no next node refreshes only on every tenth game tick; a moving one,
        // or a call with a next node, refreshes every time.
        if (next == null && !be.moving() && world.getGameTime() % 10L != 0L) return;
        // The set lets overlapping points share one ticket, and each ticket covers a radius of 2
        // chunks.
        HashSet<ChunkPos> chunks = new HashSet<>();
        chunks.add(ChunkPos.containing(be.getBlockPos()));
        chunks.add(ChunkPos.containing(be.railA()));
        chunks.add(ChunkPos.containing(be.railB()));
        if (next != null) chunks.add(ChunkPos.containing(next));
        chunks.add(ChunkPos.containing(BlockPos.containing(be.center())));
        for (ChunkPos chunk : chunks) world.getChunkSource().addTicketWithRadius(TICKET, chunk, 2);
    }

    public static void remember(MoverBlockEntity be) {
        if (be.kind() != MoverKind.LIFT || be.railA() == null || !(be.getLevel() instanceof ServerLevel world)) return;
        RailStorage storage = RailStorage.get(world);
        // put returns false when the deck chunk is unchanged, so storage is only marked dirty on a
        // real change.
        if (storage.data.put(be.getBlockPos(), ChunkPos.containing(BlockPos.containing(be.center()))))
            storage.setDirty();
    }

    public static void forget(Level world, BlockPos root) {
        if (!(world instanceof ServerLevel level)) return;
        RailStorage storage = RailStorage.get(level);
        if (storage.data.remove(root)) storage.setDirty();
    }

    public static void wakeNear(ServerPlayer player) {
        ServerLevel world = player.level();
        RailStorage storage = RailStorage.get(world);
        // Roots within six chunks of the player are visited, and getChunk loads each one so the
        // block entity lookup can see it. Entries that are no longer lifts are dropped from
        // storage.
        for (BlockPos root : storage.data.nearby(player.chunkPosition())) {
            world.getChunk(root);
            if (world.getBlockEntity(root) instanceof MoverBlockEntity be && be.kind() == MoverKind.LIFT) {
                be.wake();
                keep(be, null);
                MovingPlatforms.track(be);
            } else if (storage.data.remove(root)) storage.setDirty();
        }
    }

    public record Track(BlockPos a, BlockPos b, Vec3 start, Vec3 end) {
    }

    public static void track(RailEmitterBlockEntity be) {
        if (be.getLevel() == null || be.isRemoved()) return;
        Map<BlockPos, WeakReference<RailEmitterBlockEntity>> map = WORLDS.computeIfAbsent(be.getLevel(), level -> new HashMap<>());
        WeakReference<RailEmitterBlockEntity> old = map.get(be.getBlockPos());
        // Registering the same entity again does nothing, and a new entity at the same position
        // replaces the old reference.
        if (old == null || old.get() != be) map.put(be.getBlockPos(), new WeakReference<>(be));
    }

    public static void remove(RailEmitterBlockEntity be) {
        Map<BlockPos, WeakReference<RailEmitterBlockEntity>> map = WORLDS.get(be.getLevel());
        if (map == null) return;
        WeakReference<RailEmitterBlockEntity> ref = map.get(be.getBlockPos());
        // The entry is removed only if it still refers to this entity, so removing a stale entity
        // cannot drop a newer one at the same spot.
        if (ref != null && ref.get() == be) map.remove(be.getBlockPos());
    }

    public static boolean distance(BlockPos a, BlockPos b) {
        double distSq = a.distSqr(b);
        // Squared distances are compared, giving 4 to 128 blocks inclusive: nodes 3 blocks apart
        // give 9 < 16 and are rejected.
        return distSq >= 4.0 * 4.0 && distSq <= 128.0 * 128.0;
    }

    public static RailEmitterBlockEntity emitter(Level level, BlockPos p) {
        // Returns null for a null position, an unloaded chunk or another kind of block entity, and
        // does not load chunks.
        return p != null && level.hasChunkAt(p) && level.getBlockEntity(p) instanceof RailEmitterBlockEntity be ? be : null;
    }

    public static Vec3 point(BlockPos node) {
        return Vec3.atBottomCenterOf(node).add(0, 1.25, 0);
    }

    public static boolean routed(Level level, BlockPos a, BlockPos b) {
        RailEmitterBlockEntity first = emitter(level, a), second = emitter(level, b);
        // Both ends must be routed and point at each other: a's next is b and b's previous is a.
        return first != null && second != null && first.routed() && second.routed()
            && b.equals(first.next()) && a.equals(second.previous()) && distance(a, b);
    }

    public static boolean valid(Level level, BlockPos a, BlockPos b) {
        if (a != null && b != null && routed(level, a, b)) return true;
        RailEmitterBlockEntity first = emitter(level, a), second = emitter(level, b);
        // If either end belongs to a routed chain but this pair is not one of its links, the
        // facing-pair rule is not tried.
        if (first != null && first.routed() || second != null && second.routed()) return false;
        if (a == null || b == null || a.getY() != b.getY() || !level.hasChunkAt(a) || !level.hasChunkAt(b)) return false;
        BlockState stateA = level.getBlockState(a), stateB = level.getBlockState(b);
        if (!(stateA.getBlock() instanceof RailEmitterBlock) || !(stateB.getBlock() instanceof RailEmitterBlock)) return false;
        Direction direction = stateA.getValue(RailEmitterBlock.FACING);
        int distance = a.distManhattan(b);
        // Example: an emitter at x=0 facing east and one at x=10 facing west on the same y give
        // Manhattan distance 10, and relative(east, 10) lands on b, so the pair is accepted.
        return distance >= 5 && distance <= 128
            && a.relative(direction, distance).equals(b)
            && stateB.getValue(RailEmitterBlock.FACING) == direction.getOpposite();
    }

    public static Track find(MoverBlockEntity device) {
        Level level = device.getLevel();
        Map<BlockPos, WeakReference<RailEmitterBlockEntity>> emitters = WORLDS.get(level);
        if (emitters == null) return null;
        Vec3 center = Vec3.atBottomCenterOf(device.getBlockPos()).add(0.5, 0.25, 0.5);
        Track best = null;
        double score = Double.POSITIVE_INFINITY;
        Iterator<WeakReference<RailEmitterBlockEntity>> it = emitters.values().iterator();
        while (it.hasNext()) {
            RailEmitterBlockEntity be = it.next().get();
            // Entries whose entity was collected, removed, unloaded or replaced are pruned through
            // the iterator during the scan.
            if (be == null || be.isRemoved() || !level.hasChunkAt(be.getBlockPos()) || level.getBlockEntity(be.getBlockPos()) != be) {
                it.remove();
                continue;
            }
            if (!valid(level, be.getBlockPos(), be.partner())) continue;
            MoverBlockEntity controller = MovingPlatforms.controller(level, be.getBlockPos());
            // Tracks claimed by a different controller are skipped.
            if (controller != null && controller != device) continue;
            // Routed tracks run between the two nodes' points. Unrouted tracks start two blocks
            // out from the beam origin along the facing and end two blocks short of the partner.
            Vec3 start = be.routed() ? point(be.getBlockPos()) : be.beamOrigin().add(Vec3.atLowerCornerOf(be.facing().getUnitVec3i()).scale(2));
            Vec3 end = be.routed() ? point(be.partner()) : Vec3.atBottomCenterOf(be.partner()).add(0, 0.25, 0).subtract(Vec3.atLowerCornerOf(be.facing().getUnitVec3i()).scale(2));
            double distance = start.distanceToSqr(center);
            // The start must match the mover's reference height within 0.01 and lie within 2.5
            // blocks of it; the nearest such start wins.
            if (Math.abs(start.y - center.y) < 0.01 && distance <= 2.5 * 2.5 && distance < score) {
                best = new Track(be.getBlockPos(), be.partner(), start, end);
                score = distance;
            }
        }
        return best;
    }

    private static final TicketType TICKET = PortalTickets.RAIL;
    /**
     * The weak keys let a level's map be dropped once that level is collected.
     */
    private static final Map<Level, Map<BlockPos, WeakReference<RailEmitterBlockEntity>>> WORLDS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private RailNetwork() {
    }
}
