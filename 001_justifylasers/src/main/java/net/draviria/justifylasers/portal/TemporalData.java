/*
 * Holds a level's saved temporal state and converts it to and from NBT. building and
 * buildingUpdates are the per-chunk cell queues TemporalBuilding fills and drains. guns maps one
 * UUID to another, and cubes holds one Cube per tracked original as kept by TemporalCubes. read
 * replaces all four maps from a tag, caps every list, and trims or skips bad entries instead of
 * failing.
 */
package net.draviria.justifylasers.portal;

import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class TemporalData {
    /**
     * These caps are applied only when reading.
     */
    public static final int MAX_CUBES = 128, MAX_GUNS = 64;
    /**
     * LinkedHashMap keeps insertion order, which take follows and which write and read carry
     * across saves.
     */
    public final Map<Long, BitSet> building = new LinkedHashMap<>();
    public final Map<Long, BitSet> buildingUpdates = new LinkedHashMap<>();
    public final Map<UUID, UUID> guns = new LinkedHashMap<>();
    public final Map<UUID, Cube> cubes = new LinkedHashMap<>();

    /**
     * future is the UUID of the live copy or null. source and copy are the last seen positions.
     * pending means a copy still has to be spawned. still counts consecutive still checks and is
     * not saved, so it restarts at 0 after loading.
     */
    public static final class Cube {
        public final UUID original;
        public UUID future;
        public Vec3 source, copy;
        public boolean pending = true, dead;
        public int still;
        public Quaternionf orientation;

        /**
         * copy starts at source and pending starts true, so a new pair gets its first copy once
         * the original settles.
         */
        public Cube(UUID original, Vec3 source) {
            this.original = original;
            this.source = source;
            copy = source;
        }
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.put("Building", writeEdits(building));
        tag.put("BuildingUpdates", writeEdits(buildingUpdates));
        ListTag g = new ListTag();
        guns.forEach((id, owner) -> {
            CompoundTag gun = new CompoundTag();
            gun.store("Id", UUIDUtil.CODEC, id);
            gun.store("Owner", UUIDUtil.CODEC, owner);
            g.add(gun);
        });
        tag.put("Guns", g);
        ListTag c = new ListTag();
        for (Cube cube : cubes.values()) {
            CompoundTag n = new CompoundTag();
            n.store("Original", UUIDUtil.CODEC, cube.original);
            if (cube.future != null) n.store("Future", UUIDUtil.CODEC, cube.future);
            // Orientation is written only when known, and read uses QW as the marker for it.
            if (cube.orientation != null) {
                n.putFloat("QX", cube.orientation.x);
                n.putFloat("QY", cube.orientation.y);
                n.putFloat("QZ", cube.orientation.z);
                n.putFloat("QW", cube.orientation.w);
            }
            vector(n, "Source", cube.source);
            vector(n, "Copy", cube.copy);
            n.putBoolean("Pending", cube.pending);
            n.putBoolean("Dead", cube.dead);
            c.add(n);
        }
        tag.put("Cubes", c);
        return tag;
    }

    private static void vector(CompoundTag n, String key, Vec3 p) {
        n.putDouble(key + "X", p.x);
        n.putDouble(key + "Y", p.y);
        n.putDouble(key + "Z", p.z);
    }

    private static Vec3 vector(CompoundTag n, String key) {
        // Missing keys read as 0. Throws IllegalArgumentException for non-finite values, |x| or
        // |z| above 3e7, or |y| above 2048, which read catches to skip the entry.
        Vec3 p = new Vec3(n.getDoubleOr(key + "X", 0), n.getDoubleOr(key + "Y", 0), n.getDoubleOr(key + "Z", 0));
        if (!Double.isFinite(p.lengthSqr()) || Math.abs(p.x) > 3.0E7 || Math.abs(p.z) > 3.0E7
                || Math.abs(p.y) > 2048) throw new IllegalArgumentException("Invalid temporal cube position");
        return p;
    }

    private static ListTag writeEdits(Map<Long, BitSet> edits) {
        ListTag list = new ListTag();
        edits.forEach((key, bits) -> {
            CompoundTag n = new CompoundTag();
            n.putLong("Chunk", key);
            // Cell i is stored as bit i%64 of word i/64, the layout BitSet.valueOf reads back.
            n.putLongArray("Cells", bits.toLongArray());
            list.add(n);
        });
        return list;
    }

    private static void readEdits(ListTag list, Map<Long, BitSet> edits) {
        edits.clear();
        // At most MAX_CHUNKS entries are read; the rest are ignored.
        for (int i = 0; i < Math.min(list.size(), TemporalBuilding.MAX_CHUNKS); i++) {
            CompoundTag n = list.getCompoundOrEmpty(i);
            BitSet bits = BitSet.valueOf(n.getLongArray("Cells").orElseGet(() -> new long[0]));
            // Cells at or beyond CELLS are cleared so they stay within the index layout. Entries
            // left empty are skipped, which keeps the no-empty-BitSet rule take relies on. A
            // missing Chunk key reads as 0.
            if (bits.length() > TemporalBuilding.CELLS)
                bits.clear(TemporalBuilding.CELLS, bits.length());
            if (!bits.isEmpty()) edits.put(n.getLongOr("Chunk", 0L), bits);
        }
    }

    public void read(CompoundTag tag) {
        readEdits(NbtCompat.list(tag, "Building", 10), building);
        readEdits(NbtCompat.list(tag, "BuildingUpdates", 10), buildingUpdates);
        guns.clear();
        cubes.clear();
        ListTag g = NbtCompat.list(tag, "Guns", 10);
        // A gun entry is kept only with both Id and Owner, and at most MAX_GUNS entries are read.
        for (int i = 0; i < Math.min(g.size(), MAX_GUNS); i++) {
            CompoundTag n = g.getCompoundOrEmpty(i);
            if (n.read("Id", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).isPresent())
                guns.put(n.read("Id", UUIDUtil.CODEC).orElseThrow(), n.read("Owner", UUIDUtil.CODEC).orElseThrow());
        }
        ListTag c = NbtCompat.list(tag, "Cubes", 10);
        // Collects the future UUIDs claimed by entries read so far.
        HashSet<UUID> ids = new HashSet<>();
        for (int i = 0; i < Math.min(c.size(), MAX_CUBES); i++) {
            try {
                CompoundTag n = c.getCompoundOrEmpty(i);
                if (!n.read("Original", UUIDUtil.CODEC).isPresent()) continue;
                Cube cube = new Cube(n.read("Original", UUIDUtil.CODEC).orElseThrow(), vector(n, "Source"));
                cube.copy = vector(n, "Copy");
                cube.future = n.read("Future", UUIDUtil.CODEC).isPresent()
                        ? n.read("Future", UUIDUtil.CODEC).orElseThrow() : null;
                // Skip entries whose future copy is the original itself or already claimed by another entry.
                if (cube.future != null && (cube.future.equals(cube.original) || !ids.add(cube.future))) continue;
                if (n.contains("QW")) {
                    Quaternionf q = new Quaternionf(n.getFloatOr("QX", 0), n.getFloatOr("QY", 0),
                            n.getFloatOr("QZ", 0), n.getFloatOr("QW", 0));
                    // Orientation is kept only when finite with squared length above 0.01, then
                    // normalized. Otherwise it stays null, and the first tick check skips the
                    // rotation test.
                    if (q.isFinite() && q.lengthSquared() > 0.01f) cube.orientation = q.normalize();
                }
                // Pending defaults to false when absent, while the constructor starts it as true.
                cube.pending = n.getBooleanOr("Pending", false);
                cube.dead = n.getBooleanOr("Dead", false);
                // A repeated Original replaces the earlier entry.
                cubes.put(cube.original, cube);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
