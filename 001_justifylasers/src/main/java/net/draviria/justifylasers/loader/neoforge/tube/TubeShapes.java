/*
 * Builds the block-local collision shapes that a tube of a given kind, basis and offset occupies.
 * shell voxelizes the kind's bounds into quarter-block cells and keeps only a hollow band around
 * the axis. of moves those cells into world space with the basis, cuts them along block boundaries
 * and unions the pieces per block. Both results are memoized, and the block maps sit in a
 * least-recently-used cache.
 */
package net.draviria.justifylasers.loader.neoforge.tube;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Immutable per-block collision/highlight cache for placed tubes. */
public final class TubeShapes {
    private record Key(TubeKind kind, TubeBasis basis, Vec3 offset) {}

    private static final Map<TubeKind, List<AABB>> SHELLS = new EnumMap<>(TubeKind.class);
    /**
     * Access-ordered map: each lookup refreshes an entry, and inserting past 96 entries evicts the
     * least recently used one.
     */
    private static final Map<Key, Map<BlockPos, VoxelShape>> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Map<BlockPos, VoxelShape>> e) {
            return size() > 96;
        }
    };

    private static List<AABB> shell(TubeKind k) {
        return SHELLS.computeIfAbsent(k, kind -> {
            AABB b = kind.bounds();
            ArrayList<AABB> result = new ArrayList<>();
            for (int x = (int) Math.floor(b.minX * 4); x < Math.ceil(b.maxX * 4); ++x) {
                for (int y = (int) Math.floor(b.minY * 4); y < Math.ceil(b.maxY * 4); ++y) {
                    for (int z = (int) Math.floor(b.minZ * 4); z < Math.ceil(b.maxZ * 4); ++z) {
                        Vec3 p = new Vec3((x + 0.5) / 4, (y + 0.5) / 4, (z + 0.5) / 4);
                        double d = kind.axisDistance(p);
                        // Keeps cells whose centre's axis distance lies between 1.49 and 1.73,
                        // which leaves a shell rather than a solid volume.
                        if (!(d < 1.49) && !(d > 1.73)) {
                            result.add(new AABB(Math.max(b.minX, x / 4.0), Math.max(b.minY, y / 4.0), Math.max(b.minZ, z / 4.0), Math.min(b.maxX, (x + 1) / 4.0), Math.min(b.maxY, (y + 1) / 4.0), Math.min(b.maxZ, (z + 1) / 4.0)));
                        }
                    }
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Synchronized, so the LinkedHashMap and the EnumMap reached through shell are only touched
     * under one lock.
     */
    public static synchronized Map<BlockPos, VoxelShape> of(TubeKind k, TubeBasis basis, Vec3 offset) {
        return CACHE.computeIfAbsent(new Key(k, basis, offset), key -> {
            HashMap<BlockPos, VoxelShape> shapes = new HashMap<>();
            for (AABB local : shell(k)) {
                AABB b = basis.box(local, offset);
                // Subtracting 1e-7 from the upper corner stops a box ending exactly on a block
                // boundary from reaching into the next block.
                for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(b.minX, b.minY, b.minZ), BlockPos.containing(b.maxX - 1e-7, b.maxY - 1e-7, b.maxZ - 1e-7))) {
                    AABB part = b.intersect(new AABB(pos));
                    if (part.maxX - part.minX < 1e-7 || part.maxY - part.minY < 1e-7 || part.maxZ - part.minZ < 1e-7) {
                        continue;
                    }
                    VoxelShape shape = Shapes.create(part.move(-pos.getX(), -pos.getY(), -pos.getZ()));
                    // betweenClosed reuses one mutable position, so it is copied before it becomes
                    // a key.
                    BlockPos p = pos.immutable();
                    shapes.merge(p, shape, Shapes::or);
                }
            }
            shapes.replaceAll((p, s) -> s.optimize());
            return Map.copyOf(shapes);
        });
    }

    private TubeShapes() {
    }
}
