/*
 * Mirrors block edits made in a chamber's present era into its future era, which lies a fixed X
 * offset away. Block-change hooks call changed or configured, and both pass to queue. queue
 * records positions in the level's TemporalData as per-chunk bit sets. tick later drains those
 * sets within a time and count budget: it copies each block and its block-entity data across, then
 * sends neighbour updates for the copies in a second pass. EDITING marks a creative player's edit
 * scope so every change inside it is queued, and APPLYING stops tick's own writes from being
 * queued again.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.BitSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberRuntime;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTimeline;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTimelineBuilder;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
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
     * CELLS covers the 384 layers from y -64 to 319 at 256 cells each (384 * 256 = 98304),
     * matching index. MAX_CHUNKS caps how many chunk entries are read back from saved data.
     */
    public static final int CELLS = 98304, MAX_CHUNKS = 2048;
    /**
     * Holds the level of the current edit scope for this thread; changed and configured compare it
     * by identity with the level being changed.
     */
    private static final ThreadLocal<Level> EDITING = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    /**
     * Names of block state properties whose change counts as a shape change, so such edits are
     * queued even outside an edit scope.
     */
    private static final Set<String> GEOMETRY = Set.of("facing", "axis", "half", "part", "shape", "type", "rotation", "hinge", "up");

    /**
     * Runs action with this thread marked as editing the player's level, but only for a creative
     * player on a server level; otherwise any mark already present is kept. The finally block
     * restores the outer scope's level so nested calls unwind correctly, and removes the value
     * when there was none.
     */
    public static <T> T edit(Player player, Supplier<T> action) {
        Level previous = EDITING.get();
        if (player != null && player.isCreative() && player.level() instanceof ServerLevel)
            EDITING.set(player.level());
        try {
            return action.get();
        } finally {
            if (previous == null)
                EDITING.remove();
            else
                EDITING.set(previous);
        }
    }
    /**
     * Returns the timeline that edits are queued against. Returns null while tick is applying
     * copies, on a non-server level, when no chamber runtime state exists, or while that state's
     * run flag is set.
     */
    private static ChamberTimeline editable(Level world) {
        if (APPLYING.get() || !(world instanceof ServerLevel server))
            return null;
        ChamberRuntime.State state = ChamberRuntime.state(server.getServer());
        return state == null || state.run ? null : TemporalPortals.timeline(world);
    }

    /**
     * A changed block type always counts, and otherwise only a differing value of a GEOMETRY
     * property does. A null previous state and an identical state object are ignored. Other
     * changes, such as a powered flag, are queued only inside an edit scope for this same level.
     */
    public static void changed(Level world, BlockPos pos, BlockState before, BlockState after) {
        if (before == null || before == after)
            return;
        boolean geometry = before.getBlock() != after.getBlock();
        if (!geometry) {
            for (Property<?> property : after.getProperties()) {
                if (GEOMETRY.contains(property.getName())
                        && !Objects.equals(before.getValue(property), after.getValue(property))) {
                    geometry = true;
                    break;
                }
            }
        }
        if (geometry || EDITING.get() == world)
            queue(world, pos);
    }

    /**
     * Block-entity settings change no block state, so they are queued only inside an edit scope.
     */
    public static void configured(BlockEntity entity) {
        if (EDITING.get() == entity.getLevel())
            queue(entity.getLevel(), entity.getBlockPos());
    }

    public static void queue(Level world, BlockPos pos) {
        ChamberTimeline timeline = editable(world);
        if (timeline == null)
            return;
        int era = timeline.era(Vec3.atCenterOf(pos));
        // Negative eras lie outside the timeline and are ignored.
        if (era < 0)
            return;
        ServerLevel server = (ServerLevel) world;
        TemporalData data = PortalNetwork.temporal(server);
        // An edit inside the future era drops any pending copy onto that spot, found by shifting
        // back by offsetX, so the queued present-era block cannot overwrite the direct change.
        if (era == 1) {
            remove(data.building, pos.offset(-timeline.offsetX(), 0, 0));
            PortalNetwork.temporalDirty(server);
            return;
        }
        // Any other non-negative era is treated as the source side and queued for copying.
        add(data.building, pos);
        PortalNetwork.temporalDirty(server);
    }

    // Bit index inside a chunk column: y (from -64) in steps of 256, then z, then x.
    private static int index(BlockPos pos) {
        // Example: (5, 70, 18) gives (70 + 64) * 256 + 2 * 16 + 5 = 34341. Only the low four bits
        // of x and z are kept, because the chunk key carries the rest.
        return (pos.getY() + 64) * 256 + (pos.getZ() & 15) * 16 + (pos.getX() & 15);
    }

    /**
     * Inverse of index: for 34341 in chunk (0, 1), x = 34341 & 15 = 5, z = 16 + ((34341 >> 4) &
     * 15) = 18, and y = 34341 / 256 - 64 = 70.
     */
    private static BlockPos position(long packed, int index) {
        ChunkPos chunk = ChunkPos.unpack(packed);
        return new BlockPos(chunk.getMinBlockX() + (index & 15), index / 256 - 64,
                chunk.getMinBlockZ() + ((index >> 4) & 15));
    }

    private static void add(Map<Long, BitSet> queue, BlockPos pos) {
        // Heights outside -64 to 319 are dropped, because their index would fall outside 0 to
        // CELLS - 1.
        if (pos.getY() < -64 || pos.getY() >= 320)
            return;
        queue.computeIfAbsent(ChunkPos.containing(pos).pack(), chunk -> new BitSet()).set(index(pos));
    }

    private static void remove(Map<Long, BitSet> queue, BlockPos pos) {
        long key = ChunkPos.containing(pos).pack();
        BitSet bits = queue.get(key);
        if (bits != null) {
            bits.clear(index(pos));
            // Empty bit sets are removed so that every stored entry holds a set bit, which take
            // relies on.
            if (bits.isEmpty())
                queue.remove(key);
        }
    }

    /**
     * Pops the lowest cell of the first chunk in the map's iteration order. The map must not be
     * empty, and each entry must hold a set bit, or nextSetBit returns -1.
     */
    private static BlockPos take(Map<Long, BitSet> queue) {
        Map.Entry<Long, BitSet> entry = queue.entrySet().iterator().next();
        int bit = entry.getValue().nextSetBit(0);
        BlockPos p = position(entry.getKey(), bit);
        entry.getValue().clear(bit);
        if (entry.getValue().isEmpty())
            queue.remove(entry.getKey());
        return p;
    }

    /**
     * Counts only cells waiting to be copied; cells waiting for a neighbour update are not
     * included.
     */
    public static int pending(ServerLevel world) {
        return PortalNetwork.temporal(world).building.values().stream().mapToInt(BitSet::cardinality).sum();
    }

    /**
     * Skips the editable check, so queued copies keep draining even while a chamber run is active.
     */
    public static void tick(ServerLevel world) {
        ChamberTimeline timeline = TemporalPortals.timeline(world);
        if (timeline == null)
            return;
        TemporalData data = PortalNetwork.temporal(world);
        if (data.building.isEmpty() && data.buildingUpdates.isEmpty())
            return;
        // Each call stops after 256 cells or about 2 milliseconds, whichever comes first, and
        // leaves the rest for later calls.
        long deadline = System.nanoTime() + 2_000_000L;
        int budget = 256;
        boolean changed = false;
        // While this is set, editable returns null, so block changes caused by the copies below
        // are not queued again.
        APPLYING.set(true);
        try {
            while (budget-- > 0 && System.nanoTime() < deadline && !data.building.isEmpty()) {
                BlockPos from = take(data.building);
                // Taking a cell counts as a change even when it is then skipped, because the saved
                // queue has shrunk.
                changed = true;
                if (!timeline.contains(Vec3.atCenterOf(from), false))
                    continue;
                BlockPos to = from.offset(timeline.offsetX(), 0, 0);
                if (!world.getWorldBorder().isWithinBounds(to))
                    continue;
                // Both chunks are loaded before the read and the write.
                world.getChunk(from);
                world.getChunk(to);
                BlockState block = world.getBlockState(from);
                world.setBlock(to, block, 50);
                BlockEntity source = world.getBlockEntity(from);
                BlockEntity target = world.getBlockEntity(to);
                // Block-entity data is copied only when both ends have a block entity; relocate
                // adjusts the saved data for the timeline before it is loaded into the target.
                if (source != null && target != null) {
                    CompoundTag saved = GameVersion.saveBlockData(source);
                    ChamberTimelineBuilder.relocate(saved, timeline);
                    GameVersion.restoreBlockData(target, saved);
                    target.setChanged();
                    world.sendBlockUpdated(to, block, block, 2);
                }
                // The source position is queued for a neighbour update that runs only once the
                // copy queue is empty.
                add(data.buildingUpdates, from);
            }
            // Starts only once every copy is placed. If the first loop used up the budget, budget
            // is already below zero here, so this loop is skipped.
            while (data.building.isEmpty() && !data.buildingUpdates.isEmpty() && budget-- > 0
                    && System.nanoTime() < deadline) {
                BlockPos from = take(data.buildingUpdates);
                changed = true;
                if (!timeline.contains(Vec3.atCenterOf(from), false))
                    continue;
                BlockPos to = from.offset(timeline.offsetX(), 0, 0);
                world.updateNeighborsAt(to, world.getBlockState(to).getBlock());
            }
        } finally {
            // Cleared even if a copy throws, so later edits on this thread are queued again.
            APPLYING.remove();
            if (changed)
                PortalNetwork.temporalDirty(world);
        }
    }
    private TemporalBuilding() {}
}
