/*
 * Stores gel coatings per block face, grouped by chunk key, and keeps a total face count checked
 * against global and per-chunk caps. apply merges one kind's bits into a face's three masks,
 * replace and read load coatings in bulk, and remove and forget take them out. Successful apply
 * and remove calls stamp the chunk with a fresh revision from one shared counter. write and read
 * carry the whole store through a flat NBT list.
 */
package net.draviria.justifylasers.loader.forge.gel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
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

public final class GelPaint {
    public static final int MAX_FACES = 65536;
    public static final int MAX_CHUNK_FACES = 2048;

    public record Coating(GelFace face, BlockState support, long blue, long orange, long white) {
        public Coating(GelFace face, BlockState support, long blue, long orange) { this(face, support, blue, orange, 0L); }
        /**
         * Any kind other than the three named ones gets the union of all masks.
         */
        public long mask(GelKind kind) { return kind == GelKind.REPULSION ? blue : kind == GelKind.PROPULSION ? orange : kind == GelKind.CONVERSION ? white : blue | orange | white; }
    }

    /**
     * faces and blocks hold the same coatings; edit only through put and remove so that at() stays
     * consistent.
     */
    public static final class Chunk {
        public final Map<GelFace, Coating> faces = new LinkedHashMap<>();
        private final Map<BlockPos, Map<GelFace, Coating>> blocks = new HashMap<>();
        public long revision;

        public Collection<Coating> at(BlockPos pos) { var block = blocks.get(pos); return block == null ? List.<Coating>of() : block.values(); }
        void put(Coating c) { faces.put(c.face, c); blocks.computeIfAbsent(c.face.pos(), p -> new HashMap<>()).put(c.face, c); }
        boolean remove(GelFace f) {
            if (faces.remove(f) == null) return false;
            var b = blocks.get(f.pos());
            if (b != null) { b.remove(f); if (b.isEmpty()) blocks.remove(f.pos()); }
            return true;
        }
    }

    private final Map<Long, Chunk> chunks = new HashMap<>();
    private int size; private long nextRevision;

    public Map<Long, Chunk> chunks() { return Collections.unmodifiableMap(chunks); }
    public Chunk chunk(long key) { return chunks.get(key); }
    public int size() { return size; }

    public boolean apply(GelFace face, BlockState support, GelKind kind, long mask) {
        if (!GelSurfacePolicy.allows(support) || mask == 0L) return false;
        long key = ChunkPos.asLong(face.pos()); var chunk = chunks.get(key);
        var old = chunk == null ? null : chunk.faces.get(face);
        // Old bits carry over only if the support state is unchanged, so painting onto a new
        // support replaces the coating outright.
        long b = old != null && old.support.equals(support) ? old.blue : 0L, o = old != null && old.support.equals(support) ? old.orange : 0L, w = old != null && old.support.equals(support) ? old.white : 0L;
        // The painted kind gains the mask bits and the other kinds lose them: with blue 0b0011,
        // painting PROPULSION 0b0001 leaves blue 0b0010 and orange 0b0001.
        long nb = kind == GelKind.REPULSION ? b | mask : b & ~mask, no = kind == GelKind.PROPULSION ? o | mask : o & ~mask, nw = kind == GelKind.CONVERSION ? w | mask : w & ~mask;
        if (nb == b && no == o && nw == w) return false;
        // A new face always gains the painted bits, or the unchanged check has already returned,
        // so this runs only for an existing coating and chunk is non-null.
        if ((nb | no | nw) == 0L) {
            chunk.remove(face); size--; chunk.revision = ++nextRevision; if (chunk.faces.isEmpty()) chunks.remove(key); return true;
        }
        // Caps block only faces not yet present, so existing faces can still be repainted at the
        // limit.
        if (old == null && (size >= MAX_FACES || (chunk != null && chunk.faces.size() >= MAX_CHUNK_FACES))) return false;
        if (chunk == null) { chunk = new Chunk(); chunks.put(key, chunk); }
        if (old == null) size++; chunk.put(new Coating(face, support, nb, no, nw)); chunk.revision = ++nextRevision; return true;
    }

    public boolean portalSurface(BlockPos pos, Direction side, Vec3 hit) {
        var c = chunk(ChunkPos.asLong(pos)); if (c == null) return false;
        // The hit point becomes a box inflated by 0.01, tested only against white coatings on the
        // hit side.
        for (var f : c.at(pos)) if (f.white() != 0L && f.face().side() == side && f.face().overlaps(new AABB(hit, hit).inflate(0.01), f.white(), 0.025)) return true;
        return false;
    }

    public boolean remove(GelFace face) {
        long key = ChunkPos.asLong(face.pos()); var chunk = chunks.get(key);
        if (chunk == null || !chunk.remove(face)) return false;
        size--; chunk.revision = ++nextRevision; if (chunk.faces.isEmpty()) chunks.remove(key);
        return true;
    }

    /**
     * Replaces the chunk's coatings and count, skipping faces outside this chunk and stopping at
     * either cap; a duplicate face overwrites the earlier one but counts once. No revision is
     * stamped, and an empty result leaves no chunk.
     */
    public void replace(long key, List<Coating> faces) {
        var old = chunks.remove(key); if (old != null) size -= old.faces.size();
        if (faces.isEmpty()) return;
        var chunk = new Chunk();
        for (var f : faces) {
            if (size >= MAX_FACES || chunk.faces.size() >= MAX_CHUNK_FACES) break;
            if (ChunkPos.asLong(f.face.pos()) != key) continue;
            if (!chunk.faces.containsKey(f.face)) size++; chunk.put(f);
        }
        if (chunk.faces.isEmpty()) return;
        chunks.put(key, chunk);
    }

    public void forget(long key) { var c = chunks.remove(key); if (c != null) size -= c.faces.size(); }

    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var chunk : chunks.values()) for (var c : chunk.faces.values()) { var n = new CompoundTag(); c.face.write(n); n.put("Support", NbtUtils.writeBlockState(c.support)); n.putLong("Blue", c.blue); n.putLong("Orange", c.orange); n.putLong("White", c.white); list.add(n); }
        tag.put("Faces", list); return tag;
    }

    public void read(CompoundTag tag, ServerLevel world) {
        chunks.clear(); size = 0; ListTag list = tag.getList("Faces", Tag.TAG_COMPOUND);
        HolderLookup.RegistryLookup<Block> lookup = world.registryAccess().lookupOrThrow(Registries.BLOCK);
        for (int i = 0; i < Math.min(list.size(), MAX_FACES); i++) {
            // Side and Depth are range-checked before GelFace.read, so bad entries are skipped
            // rather than parsed.
            CompoundTag n = list.getCompound(i); int side = n.getByte("Side"), depth = n.getShort("Depth"); if (side < 0 || side >= 6 || depth < 0 || depth > 256) continue;
            GelFace face; try { face = GelFace.read(n); } catch (IllegalArgumentException e) { continue; }
            BlockState support = NbtUtils.readBlockState(lookup, n.getCompound("Support"));
            if (support.isAir() && !face.bridge()) continue;
            // Going through apply re-runs the surface policy, drops zero masks and enforces caps;
            // since each call clears its bits from the other kinds, a bit in both Blue and White
            // ends up white.
            apply(face, support, GelKind.REPULSION, n.getLong("Blue"));
            apply(face, support, GelKind.PROPULSION, n.getLong("Orange"));
            apply(face, support, GelKind.CONVERSION, n.getLong("White"));
        }
    }
}
