/*
 * Mirrors block edits made in the earlier era of a chamber timeline onto the later era, shifted
 * along X by the timeline offset. changed, configured and queue record positions as bits in
 * per-chunk BitSets kept in the level's TemporalData, but only while the chamber runtime has state
 * and is not running. edit marks a creative player's server level on the current thread, so that
 * every change there is queued, not only shape changes. tick later drains that queue under a count
 * and time budget, copying block states and block entity data. Once the copy queue is empty, it
 * drains a second queue of neighbour updates.
 */
package net.draviria.justifylasers.portal;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.chambers.ChamberTimeline;
import net.draviria.justifylasers.chambers.ChamberTimelineBuilder;
import net.draviria.justifylasers.platform.GameVersion;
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

public final class TemporalBuilding {
    /**
     * CELLS is 384 layers of 256 cells, matching index for heights -64 up to 319. MAX_CHUNKS caps
     * how many chunk entries TemporalData reads back.
     */
    public static final int CELLS = 98_304, MAX_CHUNKS = 2048;
    /**
     * EDITING holds the level an edit action runs in. APPLYING is true while tick writes copies,
     * so the block changes tick causes are not queued again.
     */
    private static final ThreadLocal<Level> EDITING = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    /**
     * Only properties with these names count as a shape change; other property changes on the same
     * block are queued only inside edit.
     */
    private static final Set<String> GEOMETRY = Set.of(
            "facing", "axis", "half", "part", "shape", "type", "rotation", "hinge", "up");

    private TemporalBuilding() {
    }

    /**
     * Calls nest: the outer level is saved and restored in finally. A call for a non-creative
     * player or a non-server level leaves the outer value in place. Returns whatever the action
     * returns.
     */
    public static <T> T edit(Player player, Supplier<T> action) {
        Level previous = EDITING.get();
        if (player != null && player.isCreative() && player.level() instanceof ServerLevel)
            EDITING.set(player.level());
        try {
            return action.get();
        } finally {
            if (previous == null) EDITING.remove(); else EDITING.set(previous);
        }
    }

    /**
     * Returns null, so nothing is queued, while tick is applying, on non-server levels, when the
     * chamber runtime has no state, or while its run flag is set.
     */
    private static ChamberTimeline editable(Level world) {
        if (APPLYING.get() || !(world instanceof ServerLevel server)) return null;
        ChamberRuntime.State state = ChamberRuntime.state(server.getServer());
        if (state == null || state.run) return null;
        return TemporalPortals.timeline(world);
    }

    public static void changed(Level world, BlockPos pos, BlockState before, BlockState after) {
        if (before == null || before == after) return;
        // Property values are compared only when the block is the same, so both states share one
        // property set.
        boolean geometry = before.getBlock() != after.getBlock();
        if (!geometry) for (var property : after.getProperties())
            if (GEOMETRY.contains(property.getName()) && !Objects.equals(before.getValue(property), after.getValue(property))) {
                geometry = true;
                break;
            }
        // Without a shape change, the position is queued only when an edit action is running for
        // this exact level.
        if (geometry || EDITING.get() == world) queue(world, pos);
    }

    public static void configured(BlockEntity entity) {
        if (EDITING.get() == entity.getLevel()) queue(entity.getLevel(), entity.getBlockPos());
    }

    public static void queue(Level world, BlockPos pos) {
        ChamberTimeline timeline = editable(world);
        if (timeline == null) return;
        int era = timeline.era(Vec3.atCenterOf(pos));
        // A negative era means the position is not tracked, so nothing is queued.
        if (era < 0) return;
        ServerLevel server = (ServerLevel) world;
        TemporalData data = PortalNetwork.temporal(server);
        // An edit made directly in era 1 drops any pending copy onto that cell, so the earlier-era
        // state will not overwrite it. For example, with offsetX 100, an edit at x=130 clears the
        // queued cell at x=30.
        if (era == 1) {
            remove(data.building, pos.offset(-timeline.offsetX(), 0, 0));
            PortalNetwork.temporalDirty(server);
            return;
        }
        add(data.building, pos);
        PortalNetwork.temporalDirty(server);
    }

    // Cell index within a chunk column: y (from -64) * 256 + z * 16 + x.
    private static int index(BlockPos pos) {
        // Example: (17, 70, -3) gives 134*256 + 13*16 + 1 = 34513; a negative z wraps through &15
        // to 13.
        return (pos.getY() + 64) * 256 + (pos.getZ() & 15) * 16 + (pos.getX() & 15);
    }

    /**
     * Inverse of index: 34513 in the chunk covering x 16..31 and z -16..-1 gives x 16+1=17, y
     * 134-64=70, z -16+13=-3.
     */
    private static BlockPos position(long packed, int index) {
        ChunkPos chunk = ChunkPos.unpack(packed);
        return new BlockPos(chunk.getMinBlockX() + (index & 15),
                index / 256 - 64, chunk.getMinBlockZ() + ((index >> 4) & 15));
    }

    private static void add(Map<Long, BitSet> queue, BlockPos pos) {
        // Heights outside -64..319 would give an index outside CELLS, so they are dropped.
        if (pos.getY() < -64 || pos.getY() >= 320) return;
        long key = ChunkPos.containing(pos).pack();
        queue.computeIfAbsent(key, k -> new BitSet()).set(index(pos));
    }

    private static void remove(Map<Long, BitSet> queue, BlockPos pos) {
        long key = ChunkPos.containing(pos).pack();
        BitSet bits = queue.get(key);
        if (bits == null) return;
        bits.clear(index(pos));
        // Empty BitSets are removed, so every stored entry has at least one set bit, which take
        // relies on.
        if (bits.isEmpty()) queue.remove(key);
    }

    /**
     * Precondition: the queue is not empty. It takes the lowest cell of the first chunk in
     * insertion order, so each chunk drains from the bottom layer up before the next chunk starts.
     */
    private static BlockPos take(Map<Long, BitSet> queue) {
        var entry = queue.entrySet().iterator().next();
        int i = entry.getValue().nextSetBit(0);
        BlockPos p = position(entry.getKey(), i);
        entry.getValue().clear(i);
        if (entry.getValue().isEmpty()) queue.remove(entry.getKey());
        return p;
    }

    /**
     * Counts only the copy queue, not buildingUpdates.
     */
    public static int pending(ServerLevel world) {
        return PortalNetwork.temporal(world).building.values().stream().mapToInt(BitSet::cardinality).sum();
    }

    public static void tick(ServerLevel world) {
        ChamberTimeline timeline = TemporalPortals.timeline(world);
        if (timeline == null) return;
        TemporalData data = PortalNetwork.temporal(world);
        if (data.building.isEmpty() && data.buildingUpdates.isEmpty()) return;
        // Each call handles at most 256 cells and stops after about 2 ms, whichever runs out
        // first; the rest stays queued for later ticks.
        long deadline = System.nanoTime() + 2_000_000L;
        int budget = 256;
        boolean changed = false;
        APPLYING.set(true);
        try {
            while (budget-- > 0 && System.nanoTime() < deadline && !data.building.isEmpty()) {
                BlockPos from = take(data.building);
                // changed is set even for discarded cells, because taking them alters the saved
                // queue.
                changed = true;
                // Cells no longer inside the timeline, or whose target lies outside the world
                // border, are dropped, not requeued.
                if (!timeline.contains(Vec3.atCenterOf(from), false)) continue;
                BlockPos to = from.offset(timeline.offsetX(), 0, 0);
                if (!world.getWorldBorder().isWithinBounds(to)) continue;
                // Both chunks are fetched first, loading them if needed, so the reads and the
                // write below hit loaded chunks.
                world.getChunk(from);
                world.getChunk(to);
                BlockState block = world.getBlockState(from);
                world.setBlock(to, block, 50);
                BlockEntity source = world.getBlockEntity(from);
                BlockEntity target = world.getBlockEntity(to);
                // Block entity data is copied only when both ends have a block entity, after
                // setBlock has created the target one. The data passes through
                // ChamberTimelineBuilder.relocate with the timeline before the target loads it.
                if (source != null && target != null) {
                    CompoundTag n = GameVersion.saveBlockData(source);
                    ChamberTimelineBuilder.relocate(n, timeline);
                    GameVersion.restoreBlockData(target, n);
                    target.setChanged();
                    world.sendBlockUpdated(to, block, block, 2);
                }
                // The source cell is queued for a neighbour update at its target.
                add(data.buildingUpdates, from);
            }
            // Neighbour updates start only once the copy queue is empty, so a batch's copies are
            // all placed first. They share the same remaining budget and deadline.
            while (data.building.isEmpty() && !data.buildingUpdates.isEmpty() && budget-- > 0
                    && System.nanoTime() < deadline) {
                BlockPos from = take(data.buildingUpdates);
                changed = true;
                if (!timeline.contains(Vec3.atCenterOf(from), false)) continue;
                BlockPos to = from.offset(timeline.offsetX(), 0, 0);
                world.updateNeighborsAt(to, world.getBlockState(to).getBlock());
            }
        } finally {
            // Cleared in finally, so a failing copy cannot leave queuing switched off on this
            // thread.
            APPLYING.remove();
            if (changed) PortalNetwork.temporalDirty(world);
        }
    }
}
