/*
 * Two-way index between lift root positions and the packed chunk of their deck: roots maps each
 * root to one chunk and chunks maps each chunk to its roots, and put/remove keep both maps in
 * step. nearby gathers roots from a square of chunks. write/read store the roots map as a
 * Platforms list of Root/Deck longs.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public final class RailPositions {
    public boolean put(BlockPos root, ChunkPos deck) {
        long key = deck.pack();
        // The same chunk returns false. Otherwise the old entry is removed first, so a root is
        // never listed under two chunks.
        if (Objects.equals(roots.get(root), key)) return false;
        remove(root);
        roots.put(root.immutable(), key);
        chunks.computeIfAbsent(key, k -> new HashSet<>()).add(root.immutable());
        return true;
    }

    public boolean remove(BlockPos root) {
        Long old = roots.remove(root);
        if (old == null) return false;
        Set<BlockPos> set = chunks.get(old);
        set.remove(root);
        // Empty sets are dropped, so chunks only holds occupied chunks.
        if (set.isEmpty()) chunks.remove(old);
        return true;
    }

    public Set<BlockPos> nearby(ChunkPos at) {
        HashSet<BlockPos> result = new HashSet<>();
        // Offsets -6 to 6 on both axes cover a 13×13 square, 169 chunks.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            Set<BlockPos> set = chunks.get(ChunkPos.pack(at.x() + x, at.z() + z));
            if (set != null) result.addAll(set);
        }
        return result;
    }

    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        roots.forEach((root, chunk) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Root", root.asLong());
            entry.putLong("Deck", chunk);
            list.add(entry);
        });
        tag.put("Platforms", list);
        return tag;
    }

    public void read(CompoundTag tag) {
        // read replaces all current contents, and rebuilds through put so both maps match.
        roots.clear();
        chunks.clear();
        ListTag list = NbtCompat.list(tag, "Platforms", 10);
        for (Tag entry : list) {
            // Entries missing either key are skipped; 10 is the NBT compound type id.
            if (entry instanceof CompoundTag e && e.contains("Root") && e.contains("Deck"))
                put(BlockPos.of(e.getLongOr("Root", 0)), ChunkPos.unpack(e.getLongOr("Deck", 0)));
        }
    }

    private final Map<BlockPos, Long> roots = new HashMap<>();
    private final Map<Long, Set<BlockPos>> chunks = new HashMap<>();
}
