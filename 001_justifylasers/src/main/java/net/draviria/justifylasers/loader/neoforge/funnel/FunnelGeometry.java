/*
 * Maps a funnel's parts to world blocks. A funnel of a given diameter fills a square grid of cells
 * laid out along an "across" direction and an "up" direction, both chosen from its facing. Part
 * indices run along each row first. controlCell picks the first or last cell of a row, and outlet
 * and collisionDepth give distances that scale with diameter.
 */
package net.draviria.justifylasers.loader.neoforge.funnel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Shared geometry for the funnel model and its control grid. */
public final class FunnelGeometry {
    public static final double MODEL_OFFSET = -0.247;
    public static final double MODEL_PIVOT = 0.38;
    private static final double HEAD_HEIGHT = 0.788;

    /**
     * Grows linearly with diameter: diameter 2 gives 0.253 + 0.816 + 0.006 = 1.075.
     */
    public static double outlet(int diameter) {
        return 0.253 + diameter * 0.40800000000000003 + 0.006;
    }

    public static double collisionDepth(int diameter) {
        return outlet(diameter) - 0.012;
    }

    /**
     * Faces on the X axis lay rows out southward; every other face, vertical ones included, lays
     * them out eastward.
     */
    public static Direction across(Direction face) {
        return face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    /**
     * For vertical faces the grid's "up" is south, so a Y-facing grid lies flat in the east–south
     * plane.
     */
    public static Direction up(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? Direction.SOUTH : Direction.UP;
    }

    public static Direction controlFace(Direction face, boolean reverse) {
        return reverse ? across(face) : across(face).getOpposite();
    }

    /**
     * Column is part % diameter and row is part / diameter: with diameter 3, part 5 sits 2 cells
     * across and 1 up.
     */
    public static BlockPos cell(BlockPos origin, Direction face, int part, int diameter) {
        return origin.relative(across(face), part % diameter).relative(up(face), part / diameter);
    }

    public static BlockPos controlCell(BlockPos origin, Direction face, int diameter, int row, boolean reverse) {
        if (diameter < 1 || diameter > 3 || row < 0 || row >= diameter) {
            throw new IllegalArgumentException("Invalid funnel control cell");
        }
        // Reverse selects the row's last column: diameter 3, row 1 and reverse give part 1·3 + 2 =
        // 5.
        return cell(origin, face, row * diameter + (reverse ? diameter - 1 : 0), diameter);
    }

    private FunnelGeometry() {}
}
