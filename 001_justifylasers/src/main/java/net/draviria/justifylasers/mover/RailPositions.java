/*
 * Two-way index from each lift root to the packed chunk of its deck and from each chunk to its
 * roots, so area lookups need not scan every root; put and remove keep both maps in step, and
 * write and read round-trip the root map through NBT.
 */
package net.draviria.justifylasers.mover;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public final class RailPositions {
    private final Map<BlockPos, Long> roots = new HashMap<>(); private final Map<Long, Set<BlockPos>> chunks = new HashMap<>();
    public boolean put(BlockPos root, ChunkPos deck) {
        long key = deck.pack();
        // Returns false when the root already maps to this chunk, which lets callers skip marking
        // dirty.
        if (Objects.equals(roots.get(root), key)) return false;
        remove(root); roots.put(root.immutable(), key); chunks.computeIfAbsent(key, k -> new HashSet<>()).add(root.immutable());
        return true;
    }
    /**
     * Empty chunk sets are deleted, so chunks only lists chunks that hold roots.
     */
    public boolean remove(BlockPos root) { Long old = roots.remove(root); if (old == null) return false; Set<BlockPos> set = chunks.get(old); set.remove(root); if (set.isEmpty()) chunks.remove(old); return true; }
    public Set<BlockPos> nearby(ChunkPos at) {
        HashSet<BlockPos> result = new HashSet<>();
        // Covers the 13 by 13 chunk square centered on at.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            Set<BlockPos> set = chunks.get(ChunkPos.pack(at.x() + x, at.z() + z));
            if (set != null) result.addAll(set);
        }
        return result;
    }
    public CompoundTag write(CompoundTag n) {
        ListTag list = new ListTag();
        roots.forEach((root, chunk) -> {
            CompoundTag e = new CompoundTag(); e.putLong("Root", root.asLong()); e.putLong("Deck", chunk); list.add(e);
        });
        n.put("Platforms", list); return n;
    }
    public void read(CompoundTag n) {
        roots.clear(); chunks.clear();
        ListTag list = NbtCompat.list(n, "Platforms", Tag.TAG_COMPOUND);
        // Entries lacking either key are skipped; rebuilding through put restores the reverse
        // index.
        for (Tag entry : list) if (entry instanceof CompoundTag e && e.contains("Root") && e.contains("Deck")) put(BlockPos.of(e.getLongOr("Root", 0L)), ChunkPos.unpack(e.getLongOr("Deck", 0L)));
    }
}
