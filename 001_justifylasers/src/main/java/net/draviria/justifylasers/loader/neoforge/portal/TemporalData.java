/*
 * Holds one level's saved temporal state and converts it to and from NBT. That state is the two
 * block queues drained by TemporalBuilding, a map from gun ids to owner ids, and the cube pairs
 * managed by TemporalCubes. write stores everything. read clears each collection and rebuilds it,
 * capping how many entries it accepts and skipping entries that fail validation rather than
 * failing the whole load.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class TemporalData {
    /**
     * These limits are applied while reading, and TemporalCubes also stops registering cubes at
     * MAX_CUBES.
     */
    public static final int MAX_CUBES = 128, MAX_GUNS = 64;
    /**
     * Insertion order makes take drain chunks in the order they were first queued, and it keeps
     * the saved order stable.
     */
    public final Map<Long, BitSet> building = new LinkedHashMap<>();
    /**
     * Holds cells whose copy has been placed and which still need a neighbour update at the
     * target.
     */
    public final Map<Long, BitSet> buildingUpdates = new LinkedHashMap<>();
    public final Map<UUID, UUID> guns = new LinkedHashMap<>();
    public final Map<UUID, Cube> cubes = new LinkedHashMap<>();

    /**
     * One source cube and its current future copy. pending means a copy must be made once the
     * source rests, and dead means the source was destroyed. still counts consecutive checks
     * without movement; it is not saved, so it restarts at zero after a load.
     */
    public static final class Cube {
        public final UUID original;
        public UUID future;
        public Vec3 source, copy;
        public boolean pending = true;
        public boolean dead;
        public int still;
        public Quaternionf orientation;
        /**
         * copy starts at the source position until a copy exists.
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
        ListTag gunList = new ListTag();
        guns.forEach((id, owner) -> {
            CompoundTag gun = new CompoundTag();
            gun.store("Id", UUIDUtil.CODEC, id);
            gun.store("Owner", UUIDUtil.CODEC, owner);
            gunList.add(gun);
        });
        tag.put("Guns", gunList);
        ListTag cubeList = new ListTag();
        for (Cube cube : cubes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.store("Original", UUIDUtil.CODEC, cube.original);
            if (cube.future != null)
                entry.store("Future", UUIDUtil.CODEC, cube.future);
            if (cube.orientation != null) {
                entry.putFloat("QX", cube.orientation.x);
                entry.putFloat("QY", cube.orientation.y);
                entry.putFloat("QZ", cube.orientation.z);
                entry.putFloat("QW", cube.orientation.w);
            }
            vector(entry, "Source", cube.source);
            vector(entry, "Copy", cube.copy);
            entry.putBoolean("Pending", cube.pending);
            entry.putBoolean("Dead", cube.dead);
            cubeList.add(entry);
        }
        tag.put("Cubes", cubeList);
        return tag;
    }

    private static void vector(CompoundTag tag, String key, Vec3 point) {
        tag.putDouble(key + "X", point.x);
        tag.putDouble(key + "Y", point.y);
        tag.putDouble(key + "Z", point.z);
    }

    /**
     * Missing components read as 0. A position that is non-finite, or beyond 30,000,000
     * horizontally or 2048 vertically, throws; read catches this and skips the whole cube entry.
     */
    private static Vec3 vector(CompoundTag tag, String key) {
        Vec3 p = new Vec3(tag.getDoubleOr(key + "X", 0D), tag.getDoubleOr(key + "Y", 0D), tag.getDoubleOr(key + "Z", 0D));
        if (!Double.isFinite(p.lengthSqr()) || Math.abs(p.x) > 3.0E7D || Math.abs(p.z) > 3.0E7D
                || Math.abs(p.y) > 2048D)
            throw new IllegalArgumentException("Invalid temporal cube position");
        return p;
    }

    private static ListTag writeEdits(Map<Long, BitSet> edits) {
        ListTag list = new ListTag();
        edits.forEach((key, bits) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Chunk", key);
            // Each chunk's cells are saved as the BitSet's long words.
            entry.putLongArray("Cells", bits.toLongArray());
            list.add(entry);
        });
        return list;
    }

    /**
     * Keeps at most MAX_CHUNKS entries, clears bits at or past CELLS, and drops empty sets, so
     * every loaded entry has a set bit for take. A missing Chunk key reads as 0.
     */
    private static void readEdits(ListTag list, Map<Long, BitSet> edits) {
        edits.clear();
        for (int i = 0; i < Math.min(list.size(), TemporalBuilding.MAX_CHUNKS); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            BitSet bits = BitSet.valueOf(entry.getLongArray("Cells").orElseGet(() -> new long[0]));
            if (bits.length() > TemporalBuilding.CELLS)
                bits.clear(TemporalBuilding.CELLS, bits.length());
            if (!bits.isEmpty())
                edits.put(entry.getLongOr("Chunk", 0L), bits);
        }
    }

    public void read(CompoundTag tag) {
        readEdits(NbtCompat.list(tag, "Building", Tag.TAG_COMPOUND), building);
        readEdits(NbtCompat.list(tag, "BuildingUpdates", Tag.TAG_COMPOUND), buildingUpdates);
        guns.clear();
        cubes.clear();
        ListTag gunList = NbtCompat.list(tag, "Guns", Tag.TAG_COMPOUND);
        // Entries missing either UUID are skipped.
        for (int i = 0; i < Math.min(gunList.size(), MAX_GUNS); i++) {
            CompoundTag entry = gunList.getCompoundOrEmpty(i);
            if (entry.read("Id", UUIDUtil.CODEC).isPresent() && entry.read("Owner", UUIDUtil.CODEC).isPresent())
                guns.put(entry.read("Id", UUIDUtil.CODEC).orElseThrow(), entry.read("Owner", UUIDUtil.CODEC).orElseThrow());
        }
        ListTag cubeList = NbtCompat.list(tag, "Cubes", Tag.TAG_COMPOUND);
        HashSet<UUID> ids = new HashSet<>();
        // The cap counts list entries, so skipped entries still use up slots.
        for (int i = 0; i < Math.min(cubeList.size(), MAX_CUBES); i++) {
            try {
                CompoundTag entry = cubeList.getCompoundOrEmpty(i);
                if (entry.read("Original", UUIDUtil.CODEC).isEmpty())
                    continue;
                Cube cube = new Cube(entry.read("Original", UUIDUtil.CODEC).orElseThrow(), vector(entry, "Source"));
                cube.copy = vector(entry, "Copy");
                cube.future = entry.read("Future", UUIDUtil.CODEC).isPresent()
                        ? entry.read("Future", UUIDUtil.CODEC).orElseThrow() : null;
                // A future equal to its own original, or already claimed by an earlier entry,
                // causes the whole entry to be skipped.
                if (cube.future != null && (cube.future.equals(cube.original) || !ids.add(cube.future)))
                    continue;
                if (entry.contains("QW")) {
                    Quaternionf q = new Quaternionf(entry.getFloatOr("QX", 0F), entry.getFloatOr("QY", 0F),
                            entry.getFloatOr("QZ", 0F), entry.getFloatOr("QW", 0F));
                    // Near-zero or non-finite quaternions are dropped, leaving orientation null;
                    // accepted ones are normalised.
                    if (q.isFinite() && q.lengthSquared() > 0.01F)
                        cube.orientation = q.normalize();
                }
                // Missing flags read as false, whereas a new Cube starts pending.
                cube.pending = entry.getBooleanOr("Pending", false);
                cube.dead = entry.getBooleanOr("Dead", false);
                // A repeated Original replaces the earlier entry.
                cubes.put(cube.original, cube);
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
