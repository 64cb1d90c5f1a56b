/*
 * Indexes lift root positions by the packed chunk of their deck, and saves this index to NBT and
 * loads it back. roots gives each root's chunk, and chunks groups roots by chunk so that nearby
 * can look up a 13 by 13 chunk square without scanning every root. put and remove update both maps
 * together.
 */
package net.draviria.justifylasers.loader.forge.mover;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public final class RailPositions {
  private final Map<BlockPos, Long> roots = new HashMap<>();
  private final Map<Long, Set<BlockPos>> chunks = new HashMap<>();

  // Returns true if the stored deck chunk for this root changed.
  public boolean put(BlockPos root, ChunkPos deck) {
    long key = deck.toLong();
    // An unchanged chunk returns false, so the caller does not mark the storage dirty.
    if (Objects.equals(roots.get(root), key))
      return false;
    // Takes the root out of its old chunk bucket before it is added to the new one.
    remove(root);
    // The key is stored immutable so that later changes to a mutable position cannot corrupt
    // either map.
    roots.put(root.immutable(), key);
    chunks.computeIfAbsent(key, k -> new HashSet<>()).add(root.immutable());
    return true;
  }

  public boolean remove(BlockPos root) {
    Long old = roots.remove(root);
    if (old == null)
      return false;
    Set<BlockPos> set = chunks.get(old);
    set.remove(root);
    // Empty buckets are dropped, so chunks never holds empty sets.
    if (set.isEmpty())
      chunks.remove(old);
    return true;
  }

  // Roots whose deck lies within 6 chunks of the given chunk.
  public Set<BlockPos> nearby(ChunkPos at) {
    HashSet<BlockPos> result = new HashSet<>();
    // Offsets -6 through 6 on both axes give 169 chunk lookups.
    for (int x = -6; x <= 6; x++)
      for (int z = -6; z <= 6; z++) {
        Set<BlockPos> set = chunks.get(ChunkPos.asLong(at.x + x, at.z + z));
        if (set != null)
          result.addAll(set);
      }
    return result;
  }

  public CompoundTag write(CompoundTag n) {
    ListTag list = new ListTag();
    roots.forEach((root, chunk) -> {
      CompoundTag e = new CompoundTag();
      e.putLong("Root", root.asLong());
      e.putLong("Deck", chunk);
      list.add(e);
    });
    n.put("Platforms", list);
    return n;
  }

  public void read(CompoundTag n) {
    roots.clear();
    chunks.clear();
    // 10 is the NBT compound type. Entries missing either key are skipped, and put rebuilds both
    // maps.
    ListTag list = n.getList("Platforms", 10);
    for (Tag entry : list)
      if (entry instanceof CompoundTag e && e.contains("Root") && e.contains("Deck"))
        put(BlockPos.of(e.getLong("Root")), new ChunkPos(e.getLong("Deck")));
  }
}
