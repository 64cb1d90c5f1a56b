/*
 * Keeps painted block faces in per-chunk buckets keyed by packed chunk position, each face
 * carrying its support block state and one bit mask per paint kind. apply is the path that edits
 * paint bit by bit: setting bits for one kind clears the same bits from the other two, an emptied
 * face is dropped, and a new face is refused once a global or per-chunk cap is reached. Each edit
 * stamps the chunk with a value from one counter shared by all chunks, so revisions rise across
 * the whole store. write flattens every coating into an NBT list, and read rebuilds the store by
 * feeding the entries back through apply.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Directional paint storage, grouped by chunk. Each coating belongs to one side of one block.
 */
public final class GelPaint {
    /**
     * In apply these caps only stop a face that is not yet stored, so existing faces can still be
     * repainted at the cap; replace stops reading its list as soon as either cap is hit.
     */
    public static final int MAX_FACES = 65536, MAX_CHUNK_FACES = 2048;

    public record Coating(GelFace face, BlockState support, long blue, long orange, long white) {
        /**
         * The four-argument form leaves the white mask at zero.
         */
        public Coating(GelFace face, BlockState support, long blue, long orange) { this(face, support, blue, orange, 0L); }
        /**
         * Any kind other than the three named ones gets the union of all three masks.
         */
        public long mask(GelKind kind) { return kind == GelKind.REPULSION ? blue : kind == GelKind.PROPULSION ? orange : kind == GelKind.CONVERSION ? white : blue | orange | white; }
    }

    /** One chunk's coatings, also indexed by block; {@link #revision} bumps on any change. */
    public static final class Chunk {
        /**
         * Insertion-ordered, so write emits a chunk's faces in the order they were first added;
         * putting an existing face again keeps its place.
         */
        public final Map<GelFace, Coating> faces = new LinkedHashMap<>();
        /**
         * Secondary index from block position to that block's faces; put and remove keep it in
         * step with faces and drop inner maps once they are empty, so at() falls back to an empty
         * list.
         */
        private final Map<BlockPos, Map<GelFace, Coating>> blocks = new HashMap<>();
        public long revision;

        public Collection<Coating> at(BlockPos pos) { Map<GelFace, Coating> block = blocks.get(pos); return block == null ? List.of() : block.values(); }

        void put(Coating c) {
            faces.put(c.face, c);
            blocks.computeIfAbsent(c.face.pos(), p -> new HashMap<>()).put(c.face, c);
        }

        boolean remove(GelFace f) {
            // Returns false without touching the index when the face is absent; callers rely on
            // this so they only decrement size for a real removal.
            if (faces.remove(f) == null) return false;
            Map<GelFace, Coating> b = blocks.get(f.pos());
            if (b != null) { b.remove(f); if (b.isEmpty()) blocks.remove(f.pos()); }
            return true;
        }
    }

    private final Map<Long, Chunk> chunks = new HashMap<>();
    private int size;
    private long nextRevision;

    public Map<Long, Chunk> chunks() { return Collections.unmodifiableMap(chunks); }
    /** The chunk's coatings, or null when it carries no paint. */
    public Chunk chunk(long key) { return chunks.get(key); }
    public int size() { return size; }

    public boolean apply(GelFace face, BlockState support, GelKind kind, long mask) {
        if (!GelSurfacePolicy.allows(support)) return false;
        // A no-op (empty mask, or kind already at that value) never touches the store.
        if (mask == 0) return false;
        long key = ChunkPos.pack(face.pos());
        Chunk chunk = chunks.get(key);
        Coating old = chunk == null ? null : chunk.faces.get(face);
        // A coating whose support block state differs is treated as blank, so repainting after the
        // block changed starts from zero bits instead of merging with the old paint.
        long b = old != null && old.support.equals(support) ? old.blue : 0L;
        long o = old != null && old.support.equals(support) ? old.orange : 0L;
        long w = old != null && old.support.equals(support) ? old.white : 0L;
        // Example: blue 0110 and orange 0001, painted PROPULSION with mask 0011, become blue 0100,
        // orange 0011 and white 0000; the chosen kind gains the bits and the others lose them.
        long nb = kind == GelKind.REPULSION ? b | mask : b & ~mask;
        long no = kind == GelKind.PROPULSION ? o | mask : o & ~mask;
        long nw = kind == GelKind.CONVERSION ? w | mask : w & ~mask;
        if (nb == b && no == o && nw == w) return false;
        // When every bit is cleared the face is removed instead of stored empty, and the chunk
        // entry goes too once its last face is gone.
        if ((nb | no | nw) == 0L) {
            if (chunk != null && chunk.remove(face)) { size--; chunk.revision = ++nextRevision; if (chunk.faces.isEmpty()) chunks.remove(key); return true; }
            return false;
        }
        if (old == null && (size >= MAX_FACES || (chunk != null && chunk.faces.size() >= MAX_CHUNK_FACES))) return false;
        if (chunk == null) chunk = chunks.computeIfAbsent(key, k -> new Chunk());
        // Overwriting an existing face, even with a new support, leaves size unchanged.
        if (old == null) size++;
        chunk.put(new Coating(face, support, nb, no, nw));
        chunk.revision = ++nextRevision;
        return true;
    }

    /** Whether white paint covers the hit point on the given side of the block. */
    public boolean portalSurface(BlockPos pos, Direction side, Vec3 hit) {
        Chunk c = chunk(ChunkPos.pack(pos));
        if (c == null) return false;
        for (Coating f : c.at(pos)) {
            // The hit point becomes a box reaching 0.01 out on each axis, tested against the
            // face's white bits; only coatings on the requested side of that block are checked.
            if (f.white() != 0L && f.face().side() == side && f.face().overlaps(new AABB(hit, hit).inflate(0.01), f.white(), 0.025)) return true;
        }
        return false;
    }

    public boolean remove(GelFace face) {
        long key = ChunkPos.pack(face.pos());
        Chunk chunk = chunks.get(key);
        if (chunk == null || !chunk.remove(face)) return false;
        size--; chunk.revision = ++nextRevision; if (chunk.faces.isEmpty()) chunks.remove(key); return true;
    }

    /** Replaces one chunk's coatings with the given list, skipping faces outside the chunk. */
    public void replace(long key, List<Coating> faces) {
        // The old chunk's count comes off size first so the caps below are measured without it; an
        // empty list just leaves the chunk cleared.
        Chunk old = chunks.remove(key);
        if (old != null) size -= old.faces.size();
        if (faces.isEmpty()) return;
        Chunk chunk = new Chunk();
        for (Coating f : faces) {
            if (size >= MAX_FACES || chunk.faces.size() >= MAX_CHUNK_FACES) break;
            if (ChunkPos.pack(f.face.pos()) != key) continue;
            // A face repeated in the list overwrites the earlier entry without being counted
            // twice.
            if (!chunk.faces.containsKey(f.face)) size++;
            chunk.put(f);
        }
        if (chunk.faces.isEmpty()) return;
        chunks.put(key, chunk);
    }

    /** Drops all of a chunk's paint. */
    public void forget(long key) { Chunk c = chunks.remove(key); if (c != null) size -= c.faces.size(); }

    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Chunk chunk : chunks.values()) for (Coating c : chunk.faces.values()) {
            CompoundTag n = new CompoundTag(); c.face.write(n); n.put("Support", NbtUtils.writeBlockState(c.support)); n.putLong("Blue", c.blue); n.putLong("Orange", c.orange); n.putLong("White", c.white); list.add(n);
        }
        tag.put("Faces", list); return tag;
    }

    public void read(CompoundTag tag, ServerLevel world) {
        chunks.clear(); size = 0;
        ListTag list = NbtCompat.list(tag, "Faces", net.minecraft.nbt.Tag.TAG_COMPOUND);
        Registry<Block> lookup = world.registryAccess().lookupOrThrow(Registries.BLOCK);
        // Entries past MAX_FACES are never read.
        for (int i = 0; i < Math.min(list.size(), MAX_FACES); i++) {
            CompoundTag n = list.getCompoundOrEmpty(i);
            int side = n.getByteOr("Side", (byte) 0), depth = n.getShortOr("Depth", (short) 0);
            // A side or depth out of range skips the entry before GelFace.read is tried.
            if (side < 0 || side >= Direction.values().length || depth < 0 || depth > 256) continue;
            GelFace face; try { face = GelFace.read(n); } catch (IllegalArgumentException ignored) { continue; }
            BlockState support = NbtUtils.readBlockState(lookup, n.getCompoundOrEmpty("Support"));
            // Bridge faces may rest on air; other faces need a solid support. Going
            // through apply() keeps the face caps on reload.
            if (support.isAir() && !face.bridge()) continue;
            // Applying the masks in this order means a bit set in several of them ends up only in
            // the last kind applied: white over orange over blue. An entry whose support fails
            // GelSurfacePolicy.allows is dropped.
            apply(face, support, GelKind.REPULSION, n.getLongOr("Blue", 0)); apply(face, support, GelKind.PROPULSION, n.getLongOr("Orange", 0)); apply(face, support, GelKind.CONVERSION, n.getLongOr("White", 0));
        }
    }
}
