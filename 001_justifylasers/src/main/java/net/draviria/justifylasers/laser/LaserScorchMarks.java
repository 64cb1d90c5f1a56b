package net.draviria.justifylasers.laser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Scorch marks that laser weapons leave where they touch blocks. */
public final class LaserScorchMarks {
    /** A weapon touching a block this frame: the block, its touched side, the point and the beam colour. */
    public record WeaponContact(BlockPos pos, Direction side, Vec3 point, int color) {}

    private LaserScorchMarks() {
    }
}
