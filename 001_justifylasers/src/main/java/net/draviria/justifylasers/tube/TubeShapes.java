/*
 * Builds collision shapes for a tube kind placed with a basis and offset, as a map from block
 * position to a block-local voxel shape. shell turns the kind's bounds into quarter-block boxes
 * whose centres fall in a band of axis distance, cached per kind. of transforms those boxes, cuts
 * them at block boundaries and unions the pieces per block, keeping recent results in a bounded
 * cache.
 */
package net.draviria.justifylasers.tube;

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

public final class TubeShapes {
    private record Key(TubeKind kind, TubeBasis basis, Vec3 offset) {
    }

    private static final Map<TubeKind, List<AABB>> SHELLS = new EnumMap<>(TubeKind.class);
    /**
     * Access order plus removeEldestEntry makes this a least-recently-used cache: adding a 97th
     * key drops the entry used longest ago.
     */
    private static final Map<Key, Map<BlockPos, VoxelShape>> CACHE = new LinkedHashMap<>(
        16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Map<BlockPos, VoxelShape>> eldest) {
            return size() > 96;
        }
    };

    private static List<AABB> shell(TubeKind kind) {
        return SHELLS.computeIfAbsent(kind, key -> {
            AABB box = kind.bounds();
            List<AABB> boxes = new ArrayList<>();
            // Walks the quarter-block cells covering the bounds; for example, minX -0.5 starts at
            // cell -2. It keeps cells whose centre's axis distance lies between 1.49 and 1.73, and
            // clips each kept cell to the bounds.
            for (int x = (int) Math.floor(box.minX * 4); x < Math.ceil(box.maxX * 4); x++) {
                for (int y = (int) Math.floor(box.minY * 4); y < Math.ceil(box.maxY * 4); y++) {
                    for (int z = (int) Math.floor(box.minZ * 4); z < Math.ceil(box.maxZ * 4); z++) {
                        Vec3 center = new Vec3((x + .5) / 4, (y + .5) / 4, (z + .5) / 4);
                        double distance = kind.axisDistance(center);
                        if (distance < 1.49 || distance > 1.73) {
                            continue;
                        }
                        boxes.add(new AABB(Math.max(box.minX, x / 4.0), Math.max(box.minY, y / 4.0),
                            Math.max(box.minZ, z / 4.0), Math.min(box.maxX, (x + 1) / 4.0),
                            Math.min(box.maxY, (y + 1) / 4.0), Math.min(box.maxZ, (z + 1) / 4.0)));
                    }
                }
            }
            return List.copyOf(boxes);
        });
    }

    /**
     * Synchronized; this also covers SHELLS, because shell is only called from here.
     */
    public static synchronized Map<BlockPos, VoxelShape> of(
        TubeKind kind, TubeBasis basis, Vec3 offset) {
        return CACHE.computeIfAbsent(new Key(kind, basis, offset), key -> {
            Map<BlockPos, VoxelShape> result = new HashMap<>();
            for (AABB local : shell(kind)) {
                AABB box = basis.box(local, offset);
                // Subtracting 1.0E-7 from the maxima stops a box that ends exactly on a block
                // edge, such as maxX 2.0, from reaching into block 2. Intersections thinner than
                // that are skipped.
                for (BlockPos position : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
                    AABB part = box.intersect(new AABB(position));
                    if (part.maxX - part.minX < 1.0E-7 || part.maxY - part.minY < 1.0E-7
                        || part.maxZ - part.minZ < 1.0E-7) {
                        continue;
                    }
                    VoxelShape shape = Shapes.create(
                        part.move(-position.getX(), -position.getY(), -position.getZ()));
                    // betweenClosed reuses one mutable position, so it is copied before becoming a
                    // map key.
                    BlockPos immutable = position.immutable();
                    result.merge(immutable, shape, Shapes::or);
                }
            }
            result.replaceAll((position, shape) -> shape.optimize());
            // The map is immutable because the same cached instance is returned to every caller
            // with this key.
            return Map.copyOf(result);
        });
    }

    private TubeShapes() {
    }
}
