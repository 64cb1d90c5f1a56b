/*
 * Keeps gel coatings painted on block faces for a server level, grouped by packed chunk position,
 * with one 64-bit pixel mask per color on each face. apply merges a color mask into a face's
 * coating and drops the face once all three masks are empty. Each change stamps the chunk with a
 * revision from a counter shared by all chunks, while size counts faces across chunks against
 * global and per-chunk caps. write flattens every coating into one NBT list. read clears all state
 * and replays each entry through apply, so loaded data passes the same surface policy and caps as
 * painting does.
 */
package net.draviria.justifylasers.gel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side coatings addressed by exact block support face and color. */
public final class GelPaint {
    /**
     * Cap on coated faces across all chunks; only new faces are refused once it is reached, and
     * existing ones can still be edited or removed.
     */
    public static final int MAX_FACES = 65_536;
    /**
     * Cap on coated faces within one chunk, checked the same way as the global cap.
     */
    public static final int MAX_CHUNK_FACES = 2_048;
    /** Coating bound to one support face, with a pixel mask per color. */
    public record Coating(GelFace face, BlockState support, long blue, long orange, long white) {
        public Coating(GelFace face, BlockState support, long blue, long orange) {
            this(face, support, blue, orange, 0);
        }

        /**
         * Any kind other than the three colors gets the union of all masks, meaning pixels covered
         * by any color.
         */
        public long mask(GelKind kind) {
            return kind == GelKind.REPULSION ? blue : kind == GelKind.PROPULSION ? orange
                    : kind == GelKind.CONVERSION ? white : blue | orange | white;
        }
    }

    /** One persisted and loaded coating chunk. */
    public static final class Chunk {
        /**
         * Both maps index the same coatings, one by face in insertion order and one grouped by
         * block. put and remove keep them in step, so neither map should be edited directly.
         */
        public final Map<GelFace, Coating> faces = new LinkedHashMap<>();
        private final Map<BlockPos, Map<GelFace, Coating>> blocks = new HashMap<>();
        /**
         * Set from GelPaint's shared counter on every change, so a larger value marks a later
         * change across all chunks.
         */
        public long revision;

        public Collection<Coating> at(BlockPos pos) {
            Map<GelFace, Coating> block = blocks.get(pos);
            return block == null ? List.of() : block.values();
        }

        void put(Coating c) {
            faces.put(c.face, c);
            blocks.computeIfAbsent(c.face.pos(), p -> new HashMap<>()).put(c.face, c);
        }

        boolean remove(GelFace f) {
            if (faces.remove(f) == null) return false;
            Map<GelFace, Coating> b = blocks.get(f.pos());
            if (b != null) {
                b.remove(f);
                if (b.isEmpty()) blocks.remove(f.pos());
            }
            return true;
        }
    }

    private final Map<Long, Chunk> chunks = new HashMap<>();
    private int size;
    private long nextRevision;
    public Map<Long, Chunk> chunks() { return Collections.unmodifiableMap(chunks); }
    public Chunk chunk(long key) { return chunks.get(key); }
    public int size() { return size; }

    /** Applies a color mask and returns whether the coating changed. */
    public boolean apply(GelFace face, BlockState support, GelKind kind, long mask) {
        if (!GelSurfacePolicy.allows(support)) return false;
        // An empty mask changes nothing.
        if (mask == 0) return false;
        long key = ChunkPos.pack(face.pos());
        Chunk chunk = chunks.get(key);
        Coating old = chunk == null ? null : chunk.faces.get(face);
        // If the face was painted on a different support state, the old masks are treated as empty
        // and are overwritten rather than merged.
        long b = old != null && old.support.equals(support) ? old.blue : 0, o = old != null && old.support.equals(support) ? old.orange : 0, w = old != null && old.support.equals(support) ? old.white : 0;
        // The chosen color gains the mask bits and the other two colors lose them. For example,
        // with blue 0b11 and a propulsion mask of 0b01, blue becomes 0b10 and orange becomes 0b01.
        long nb = kind == GelKind.REPULSION ? b | mask : b & ~mask, no = kind == GelKind.PROPULSION ? o | mask : o & ~mask, nw = kind == GelKind.CONVERSION ? w | mask : w & ~mask;
        if (nb == b && no == o && nw == w) return false;
        // An all-zero result can only be reached from an existing nonzero coating, because the
        // check above already returned when nothing changed. So chunk is not null here.
        if ((nb | no | nw) == 0) {
            chunk.remove(face);
            size--;
            chunk.revision = ++nextRevision;
            if (chunk.faces.isEmpty()) chunks.remove(key);
            return true;
        }
        // Caps apply only when adding a new face; replacing an existing one never grows size.
        if (old == null && (size >= MAX_FACES || chunk != null && chunk.faces.size() >= MAX_CHUNK_FACES)) return false;
        if (chunk == null) chunks.put(key, chunk = new Chunk());
        if (old == null) ++size;
        chunk.put(new Coating(face, support, nb, no, nw));
        chunk.revision = ++nextRevision;
        return true;
    }

    /** Whether white gel covers the hit point on the given side of this block. */
    public boolean portalSurface(BlockPos pos, Direction side, Vec3 hit) {
        Chunk c = chunk(ChunkPos.pack(pos));
        if (c == null) return false;
        // The hit point is turned into a tiny box so it can be tested against the white pixel mask
        // of a face on the matching side.
        for (Coating f : c.at(pos)) if (f.white() != 0 && f.face().side() == side
                && f.face().overlaps(new AABB(hit, hit).inflate(.01), f.white(), .025)) return true;
        return false;
    }

    public boolean remove(GelFace face) {
        long key = ChunkPos.pack(face.pos());
        Chunk chunk = chunks.get(key);
        if (chunk == null || !chunk.remove(face)) return false;
        --size; chunk.revision = ++nextRevision;
        if (chunk.faces.isEmpty()) chunks.remove(key);
        return true;
    }

    /**
     * Rebuilds one chunk from a list. Entries whose position packs to another chunk are skipped, a
     * repeated face replaces the earlier one without being counted twice, and filling stops at
     * either cap.
     */
    public void replace(long key, List<Coating> faces) {
        Chunk old = chunks.remove(key);
        if (old != null) size -= old.faces.size();
        if (faces.isEmpty()) return;
        Chunk chunk = new Chunk();
        for (Coating f : faces) {
            if (size >= MAX_FACES || chunk.faces.size() >= MAX_CHUNK_FACES) break;
            if (ChunkPos.pack(f.face.pos()) != key) continue;
            if (!chunk.faces.containsKey(f.face)) ++size;
            chunk.put(f);
        }
        if (chunk.faces.isEmpty()) return;
        chunks.put(key, chunk);
    }

    /**
     * Drops a chunk from memory and subtracts its faces from size, without touching any other
     * chunk.
     */
    public void forget(long key) { Chunk c = chunks.remove(key); if (c != null) size -= c.faces.size(); }

    /**
     * Each entry carries its face fields, the support block state and all three masks, with no
     * per-chunk grouping.
     */
    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Chunk chunk : chunks.values()) for (Coating c : chunk.faces.values()) {
            CompoundTag n = new CompoundTag();
            c.face.write(n);
            n.put("Support", NbtUtils.writeBlockState(c.support));
            n.putLong("Blue", c.blue);
            n.putLong("Orange", c.orange);
            n.putLong("White", c.white);
            list.add(n);
        }
        tag.put("Faces", list);
        return tag;
    }

    public void read(CompoundTag tag, ServerLevel world) {
        chunks.clear();
        size = 0;
        ListTag list = NbtCompat.list(tag, "Faces", Tag.TAG_COMPOUND);
        Registry<Block> lookup = world.registryAccess().lookupOrThrow(Registries.BLOCK);
        // At most MAX_FACES entries are read. apply then also enforces the per-chunk cap and skips
        // supports the surface policy rejects.
        for (int i = 0; i < Math.min(list.size(), MAX_FACES); i++) {
            CompoundTag n = list.getCompoundOrEmpty(i);
            int side = n.getByteOr("Side", (byte) 0), depth = n.getShortOr("Depth", (short) 0);
            // Side must name one of six directions and depth must be 0 to 256, checked before
            // GelFace.read parses the entry.
            if (side < 0 || side >= 6 || depth < 0 || depth > 256) continue;
            GelFace face;
            try {
                face = GelFace.read(n);
            } catch (IllegalArgumentException e) {
                continue;
            }
            BlockState support = NbtUtils.readBlockState(lookup, n.getCompoundOrEmpty("Support"));
            // Air supports only keep bridge faces.
            if (support.isAir() && !face.bridge()) continue;
            // Replaying the colors in order keeps the masks disjoint: a pixel set in more than one
            // stored mask ends up only in the last color applied.
            apply(face, support, GelKind.REPULSION, n.getLongOr("Blue", 0L));
            apply(face, support, GelKind.PROPULSION, n.getLongOr("Orange", 0L));
            apply(face, support, GelKind.CONVERSION, n.getLongOr("White", 0L));
        }
    }
}
