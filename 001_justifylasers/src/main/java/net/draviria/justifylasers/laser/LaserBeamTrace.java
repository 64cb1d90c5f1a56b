package net.draviria.justifylasers.laser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * One straight leg of a traced beam, from start to end along a unit direction; the block and side
 * it stopped at, or null for a leg that ran its full length.
 */
public record LaserBeamTrace(Vec3 start, Vec3 end, Vec3 direction, BlockPos hitBlock, Direction hitSide) {
    public double length() {
        return start.distanceTo(end);
    }
}
