/*
 * Records block positions changed in the present era of a chamber timeline and later copies those
 * blocks, with their block entity data, to the same spot shifted by the timeline's X offset. Edits
 * come in through changed and configured, with edit marking creative-player actions on the current
 * thread. They pass through queue and are stored per chunk as bitsets in the world's TemporalData.
 * tick drains that queue under a time and step budget, then runs neighbor updates for the copied
 * blocks in a second pass. APPLYING is set during tick so change reports caused by its own
 * placements are not queued.
 */
package net.draviria.justifylasers.loader.forge.portal;

import java.util.BitSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.forge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTimelineBuilder;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Queues block edits inside a chamber timeline and copies them across its X offset. */
public final class TemporalBuilding {
    /**
     * CELLS is the bit count of one chunk column from Y -64 to 319: 384 levels of 256 cells is
     * 98,304, one more than the largest index, 383*256+255. MAX_CHUNKS caps the chunk entries read
     * back from saved data.
     */
    public static final int CELLS = 98_304, MAX_CHUNKS = 2_048;
    /**
     * Level being edited by a creative player on this thread, or null; compared by identity with
     * the changed block's world.
     */
    private static final ThreadLocal<Level> EDITING = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    /**
     * Property names whose value change counts as a shape change even when the block stays the
     * same.
     */
    private static final Set<String> GEOMETRY = Set.of("facing", "axis", "half", "part", "shape", "type", "rotation", "hinge", "up");

    private TemporalBuilding() {}

    /** Runs the action with its world edits marked as made by a creative player. */
    public static <T> T edit(Player player, Supplier<T> action) {
        // The previous value is restored afterwards so nested calls keep the outer marking; a
        // non-creative or client-side player leaves any outer marking in place.
        Level previous = EDITING.get();
        if (player != null && player.isCreative() && player.level() instanceof ServerLevel) EDITING.set(player.level());
        try { return action.get(); } finally {
            if (previous == null) EDITING.remove(); else EDITING.set(previous);
        }
    }

    /** The timeline accepting edits, or null while copying or while the chamber is running. */
    private static ChamberTimeline editable(Level world) {
        // Returns null, so queue does nothing, during tick's own copying, on a client world,
        // without chamber runtime state, or while the chamber runs.
        if (APPLYING.get() || !(world instanceof ServerLevel w)) return null;
        ChamberRuntime.State state = ChamberRuntime.state(w.getServer());
        if (state == null || state.run) return null;
        return TemporalPortals.timeline(world);
    }

    public static void changed(Level world, BlockPos pos, BlockState before, BlockState after) {
        if (before == null || before == after) return;
        boolean geometry = before.getBlock() != after.getBlock();
        // Only a different block or a changed GEOMETRY property counts; changes to other
        // properties are queued only during a creative edit.
        if (!geometry) for (Property<?> property : after.getProperties()) if (GEOMETRY.contains(property.getName()) && !Objects.equals(before.getValue(property), after.getValue(property))) { geometry = true; break; }

        // Creative edits are queued even when the block's geometry is unchanged.
        if (geometry || EDITING.get() == world) queue(world, pos);
    }

    public static void configured(BlockEntity entity) {
        // Block entity settings changed inside edit queue the block's position; outside it nothing
        // is queued.
        if (EDITING.get() == entity.getLevel()) queue(entity.getLevel(), entity.getBlockPos());
    }

    public static void queue(Level world, BlockPos pos) {
        ChamberTimeline timeline = editable(world);
        if (timeline == null) return;
        // A negative era means the position is outside the timeline, so the edit is dropped.
        int era = timeline.era(Vec3.atCenterOf(pos));
        if (era < 0) return;
        ServerLevel w = (ServerLevel) world;
        TemporalData data = PortalNetwork.temporal(w);
        // An edit in the copied era cancels the pending copy of its source block.
        if (era == 1) {
            remove(data.building, pos.offset(-timeline.offsetX(), 0, 0));
            PortalNetwork.temporalDirty(w);
            return;
        }
        // Any other non-negative era queues the position for copying; a repeat just sets the same
        // bit again.
        add(data.building, pos);
        PortalNetwork.temporalDirty(w);
    }

    /**
     * Packs local X and Z (four bits each) and Y raised by 64; for example (17, 70, -3) gives
     * 134*256 + 13*16 + 1 = 34,513.
     */
    private static int index(BlockPos pos) { return (pos.getY() + 64) * 256 + (pos.getZ() & 15) * 16 + (pos.getX() & 15); }

    /**
     * Reverses index within the packed chunk: 34,513 in the chunk of (17, 70, -3) yields X 16+1, Y
     * 134-64 and Z -16+13.
     */
    private static BlockPos position(long packed, int index) {
        ChunkPos chunk = new ChunkPos(packed);
        return new BlockPos(chunk.getMinBlockX() + (index & 15), index / 256 - 64, chunk.getMinBlockZ() + ((index >> 4) & 15));
    }

    private static void add(Map<Long, BitSet> queue, BlockPos pos) {
        // Heights outside -64..319 are ignored so each index stays below CELLS.
        if (pos.getY() < -64 || pos.getY() >= 320) return;
        queue.computeIfAbsent(new ChunkPos(pos).toLong(), k -> new BitSet()).set(index(pos));
    }

    private static void remove(Map<Long, BitSet> queue, BlockPos pos) {
        long key = new ChunkPos(pos).toLong();
        BitSet bits = queue.get(key);
        if (bits == null) return;
        bits.clear(index(pos));
        // Empty bitsets are removed so an empty map means no pending work, which tick and take
        // rely on.
        if (bits.isEmpty()) queue.remove(key);
    }

    /**
     * Needs a non-empty queue; takes the lowest cell of the oldest chunk entry, so a chunk drains
     * from its lowest Y upward.
     */
    private static BlockPos take(Map<Long, BitSet> queue) {
        Map.Entry<Long, BitSet> entry = queue.entrySet().iterator().next();
        int i = entry.getValue().nextSetBit(0);
        BlockPos p = position(entry.getKey(), i);
        entry.getValue().clear(i);
        if (entry.getValue().isEmpty()) queue.remove(entry.getKey());
        return p;
    }

    /**
     * Counts only cells waiting to be copied, not pending neighbor updates.
     */
    public static int pending(ServerLevel world) { return PortalNetwork.temporal(world).building.values().stream().mapToInt(BitSet::cardinality).sum(); }

    /**
     * Each cell taken is consumed even when skipped, so positions that left the timeline or whose
     * target lies outside the world border are dropped for good.
     */
    public static void tick(ServerLevel world) {
        ChamberTimeline timeline = TemporalPortals.timeline(world);
        if (timeline == null) return;
        TemporalData data = PortalNetwork.temporal(world);
        if (data.building.isEmpty() && data.buildingUpdates.isEmpty()) return;
        // The 2 ms deadline and the 256-step count are shared by both loops below.
        long deadline = System.nanoTime() + 2_000_000L, placed = 256;
        boolean changed = false; APPLYING.set(true);
        try {
            while (placed-- > 0 && System.nanoTime() < deadline && !data.building.isEmpty()) {
                BlockPos from = take(data.building);
                changed = true;
                if (!timeline.contains(Vec3.atCenterOf(from), false)) continue;
                BlockPos to = from.offset(timeline.offsetX(), 0, 0);
                if (!world.getWorldBorder().isWithinBounds(to)) continue;
                // Fetching both chunks first loads them if needed before the source is read and
                // the target written.
                world.getChunk(from); world.getChunk(to);
                BlockState block = world.getBlockState(from);
                world.setBlock(to, block, 50 /* client update, no shape updates or drops */);
                BlockEntity source = world.getBlockEntity(from), target = world.getBlockEntity(to);
                // Block entity data is copied only when both ends have one; relocate adjusts the
                // saved data for the timeline, and the resent update tells clients about it.
                if (source != null && target != null) {
                    CompoundTag nbt = GameVersion.saveBlockData(source);
                    ChamberTimelineBuilder.relocate(nbt, timeline);
                    GameVersion.restoreBlockData(target, nbt); target.setChanged();
                    world.sendBlockUpdated(to, block, block, 2);
                }
                // Neighbor updates for this position run only after the whole copy queue is empty.
                add(data.buildingUpdates, from);
            }
            // Neighbor updates follow every block's visual placement.
            while (data.building.isEmpty() && !data.buildingUpdates.isEmpty() && placed-- > 0 && System.nanoTime() < deadline) {
                BlockPos from = take(data.buildingUpdates);
                changed = true;
                if (!timeline.contains(Vec3.atCenterOf(from), false)) continue;
                BlockPos to = from.offset(timeline.offsetX(), 0, 0);
                world.updateNeighborsAt(to, world.getBlockState(to).getBlock());
            }
        } finally {
            // remove resets APPLYING to false for this thread; data is marked dirty only if a cell
            // was consumed.
            APPLYING.remove();
            if (changed) PortalNetwork.temporalDirty(world);
        }
    }
}
