/*
 * Holds fixed funnel sizes and lays out the funnel's block cells. A facing is mapped to an
 * in-plane across and up direction, and cells are placed row by row on that plane. The control
 * cell is picked at one edge of each row.
 */
package net.draviria.justifylasers.funnel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class FunnelGeometry {
    public static final double MODEL_OFFSET = -0.247;

    public static final double MODEL_PIVOT = 0.38;
    private static final double HEAD_HEIGHT = 0.788;

    public static double outlet(int diameter) {
        // Grows 0.408 per unit of diameter from a 0.259 base, so diameter 2 gives 1.075.
        return 0.253 + diameter * 0.40800000000000003 + 0.006;
    }

    public static double collisionDepth(int diameter) {
        return outlet(diameter) - 0.012;
    }

    public static Direction across(Direction direction) {
        return direction.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    public static Direction up(Direction direction) {
        return direction.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }

    /** The side on which the control cells sit; {@code reverse} picks the opposite side. */
    public static Direction controlFace(Direction direction, boolean reverse) {
        return reverse ? across(direction) : across(direction).getOpposite();
    }

    public static BlockPos cell(BlockPos origin, Direction direction, int index, int width) {
        // Cells run row-major: the column is index % width along across and the row is index /
        // width along up. With width 3, index 5 is two across and one up.
        return origin.relative(across(direction), index % width).relative(up(direction), index / width);
    }

    public static BlockPos controlCell(BlockPos origin, Direction direction, int width, int row,
            boolean reverse) {
        if (width < 1 || width > 3 || row < 0 || row >= width)
            throw new IllegalArgumentException("Invalid funnel control cell");
        // With reverse the last column is used instead of the first. Width 3, row 2 gives index 8,
        // the cell two across and two up.
        return cell(origin, direction, row * width + (reverse ? width - 1 : 0), width);
    }

    private FunnelGeometry() {}
}
