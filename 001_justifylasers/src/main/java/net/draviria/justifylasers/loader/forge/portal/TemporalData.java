/*
 * Holds a world's temporal state: chunk-keyed block edit queues, a gun-to-owner map and cube pair
 * records, converted to and from NBT. write stores everything. read replaces the current contents,
 * clamps list lengths to MAX_CHUNKS, MAX_GUNS and MAX_CUBES and drops malformed entries instead of
 * failing. Insertion-ordered maps keep processing and save order stable.
 */
package net.draviria.justifylasers.loader.forge.portal;

import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Bounded persistent state for temporal building, guns and cubes. */
public final class TemporalData {
    public static final int MAX_CUBES = 128, MAX_GUNS = 64;
    /**
     * Pair keyed by the original's UUID: future is the current copy or null, source and copy are
     * last seen positions, pending means the original moved since its last copy, dead means it was
     * destroyed, and still counts resting checks. still is not saved, so it restarts at 0 after a
     * load.
     */
    public static final class Cube {
        public final UUID original; public UUID future; public Vec3 source, copy; public boolean pending = true, dead; public int still;
        public Quaternionf orientation;
        public Cube(UUID original, Vec3 source) { this.original = original; this.source = source; this.copy = source; }
    }
    /**
     * Keys are packed chunk positions and bits are TemporalBuilding cell indices; linked maps make
     * take process chunks in insertion order.
     */
    public final Map<Long, BitSet> building = new LinkedHashMap<>(), buildingUpdates = new LinkedHashMap<>();
    /** Gun id to owner id. */
    public final Map<UUID, UUID> guns = new LinkedHashMap<>();
    public final Map<UUID, Cube> cubes = new LinkedHashMap<>();

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.put("Building", writeEdits(building));
        tag.put("BuildingUpdates", writeEdits(buildingUpdates));
        ListTag g = new ListTag(); guns.forEach((id, owner) -> { CompoundTag n = new CompoundTag(); n.putUUID("Id", id); n.putUUID("Owner", owner); g.add(n); }); tag.put("Guns", g);
        ListTag c = new ListTag();
        for (Cube pair : cubes.values()) {
            CompoundTag n = new CompoundTag(); n.putUUID("Original", pair.original); if (pair.future != null) n.putUUID("Future", pair.future);
            // Orientation is written only when recorded and read back only when QW is present.
            if (pair.orientation != null) { n.putFloat("QX", pair.orientation.x); n.putFloat("QY", pair.orientation.y); n.putFloat("QZ", pair.orientation.z); n.putFloat("QW", pair.orientation.w); }
            vector(n, "Source", pair.source); vector(n, "Copy", pair.copy); n.putBoolean("Pending", pair.pending); n.putBoolean("Dead", pair.dead); c.add(n);
        }
        tag.put("Cubes", c); return tag;
    }
    private static void vector(CompoundTag n, String key, Vec3 p) { n.putDouble(key + "X", p.x); n.putDouble(key + "Y", p.y); n.putDouble(key + "Z", p.z); }
    /**
     * Throws for non-finite coordinates or ones beyond 30,000,000 horizontally or 2,048
     * vertically; read catches this and skips the cube entry.
     */
    private static Vec3 vector(CompoundTag n, String key) { Vec3 p = new Vec3(n.getDouble(key + "X"), n.getDouble(key + "Y"), n.getDouble(key + "Z")); if (!Double.isFinite(p.lengthSqr()) || Math.abs(p.x) > 30_000_000 || Math.abs(p.z) > 30_000_000 || Math.abs(p.y) > 2_048) throw new IllegalArgumentException("Invalid temporal cube position"); return p; }
    private static ListTag writeEdits(Map<Long, BitSet> edits) { ListTag list = new ListTag(); edits.forEach((key, bits) -> { CompoundTag n = new CompoundTag(); n.putLong("Chunk", key); n.putLongArray("Cells", bits.toLongArray()); list.add(n); }); return list; }
    private static void readEdits(ListTag list, Map<Long, BitSet> edits) {
        edits.clear();
        // At most MAX_CHUNKS entries are read, and a repeated chunk key replaces the earlier
        // bitset.
        for (int i = 0; i < Math.min(list.size(), TemporalBuilding.MAX_CHUNKS); i++) {
            CompoundTag n = list.getCompound(i);
            // Cells beyond one chunk's block range are dropped.
            BitSet bits = BitSet.valueOf(n.getLongArray("Cells"));
            if (bits.length() > TemporalBuilding.CELLS) bits.clear(TemporalBuilding.CELLS, bits.length());
            if (!bits.isEmpty()) edits.put(n.getLong("Chunk"), bits);
        }
    }
    public void read(CompoundTag tag) {
        // Type 10 selects lists of compound tags.
        readEdits(tag.getList("Building", 10), building);
        readEdits(tag.getList("BuildingUpdates", 10), buildingUpdates);
        // Gun entries missing either UUID are skipped; only the first MAX_GUNS entries are
        // examined.
        guns.clear(); cubes.clear(); ListTag g = tag.getList("Guns", 10); for (int i = 0; i < Math.min(g.size(), MAX_GUNS); i++) { CompoundTag n = g.getCompound(i); if (n.hasUUID("Id") && n.hasUUID("Owner")) guns.put(n.getUUID("Id"), n.getUUID("Owner")); }
        ListTag c = tag.getList("Cubes", 10); HashSet<UUID> ids = new HashSet<>();
        // The cap counts list entries, skipped ones included; entries without Original are
        // ignored, and a repeated Original replaces the earlier pair. A stored orientation is kept
        // only if finite with squared length above 0.01, then normalized.
        for (int i = 0; i < Math.min(c.size(), MAX_CUBES); i++) try { CompoundTag n = c.getCompound(i); UUID old = n.hasUUID("Original") ? n.getUUID("Original") : null; if (old == null) continue; Cube pair = new Cube(old, vector(n, "Source")); pair.copy = vector(n, "Copy"); pair.future = n.hasUUID("Future") ? n.getUUID("Future") : null;
                // Skip entries whose future copy is the original itself or already claimed.
                if (pair.future != null && (pair.future.equals(pair.original) || !ids.add(pair.future))) continue; if (n.contains("QW")) { Quaternionf q = new Quaternionf(n.getFloat("QX"), n.getFloat("QY"), n.getFloat("QZ"), n.getFloat("QW")); if (q.isFinite() && q.lengthSquared() > 0.01F) pair.orientation = q.normalize(); } pair.pending = n.getBoolean("Pending"); pair.dead = n.getBoolean("Dead"); cubes.put(old, pair); } catch (IllegalArgumentException ignored) {}
    }
}
