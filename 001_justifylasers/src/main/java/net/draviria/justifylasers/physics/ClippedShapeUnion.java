package net.draviria.justifylasers.physics;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Block shapes built from boxes that may reach past the block's own cell. */
public final class ClippedShapeUnion {
    private static final AABB CELL = new AABB(0, 0, 0, 1, 1, 1);

    /**
     * The union of the boxes, in block-local coordinates, each cut to the unit cell; the parts in
     * other cells belong to those cells' shapes. Boxes wholly outside, or flat after the cut, add
     * nothing.
     */
    public static VoxelShape block(List<AABB> boxes) {
        VoxelShape shape = Shapes.empty();
        for (AABB box : boxes) {
            if (!box.intersects(CELL)) continue;
            AABB clipped = box.intersect(CELL);
            if (clipped.getXsize() > 0 && clipped.getYsize() > 0 && clipped.getZsize() > 0)
                shape = Shapes.or(shape, Shapes.create(clipped));
        }
        return shape;
    }

    private ClippedShapeUnion() {
    }
}
