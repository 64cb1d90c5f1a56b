/*
 * Static helpers that map a funnel's face and part index onto block positions and model distances.
 * Parts fill rows of diameter cells along across(face), and the rows stack along up(face). For a
 * diameter 3 funnel, part 5 sits 2 cells across and 1 up.
 */
package net.draviria.justifylasers.loader.forge.funnel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class FunnelGeometry {
    public static final double MODEL_OFFSET = -0.247;
    public static final double MODEL_PIVOT = 0.38;
    private static final double HEAD_HEIGHT = 0.788;

    public static double outlet(int diameter) {
        // The outlet distance grows linearly with diameter: diameter 2 gives 0.253 + 0.816 + 0.006
        // = 1.075.
        return 0.253 + diameter * 0.40800000000000003 + 0.006;
    }

    public static double collisionDepth(int diameter) {
        return outlet(diameter) - 0.012;
    }

    public static Direction across(Direction face) {
        return face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    public static Direction up(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }

    public static Direction controlFace(Direction face, boolean extended) {
        return extended ? across(face) : across(face).getOpposite();
    }

    public static BlockPos cell(
            BlockPos origin, Direction face, int part, int diameter) {
        return origin.relative(across(face), part % diameter)
                .relative(up(face), part / diameter);
    }

    public static BlockPos controlCell(BlockPos origin, Direction face,
            int diameter, int row, boolean extended) {
        if (diameter < 1 || diameter > 3
                || row < 0 || row >= diameter) {
            throw new IllegalArgumentException("Invalid funnel control cell");
        }
        // The control cell is the first cell of its row, or the last one when extended. With
        // diameter 3, row 1 extended gives part 5.
        return cell(origin, face, row * diameter
                + (extended ? diameter - 1 : 0), diameter);
    }

    private FunnelGeometry() {
    }
}
