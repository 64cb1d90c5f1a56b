package net.draviria.justifylasers.bridge;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shape helpers shared by bridges and blocks built from boxes. */
public final class BridgeGeometry {
    /** One merged shape covering every box. */
    public static VoxelShape union(List<AABB> boxes) {
        VoxelShape shape = Shapes.empty();
        for (AABB box : boxes) shape = Shapes.or(shape, Shapes.create(box));
        return shape.optimize();
    }

    private BridgeGeometry() {}
}
