/*
 * Finds the exact point on a block face to aim at. The support block is the one behind the target
 * cell, opposite the given face. A ray is cast from the cell's center back along the face normal
 * against the support's collision shape, and the result is kept only if that face is hit. Air,
 * fluids, unloaded chunks or a hit on another side give null.
 */
package net.draviria.justifylasers.faith;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public record FaithTargetSurface(Vec3 point, Direction side) {
    public static FaithTargetSurface resolve(
            net.minecraft.world.level.Level world, Vec3 target, Direction face) {
        BlockPos cell = BlockPos.containing(target);
        BlockPos support = cell.relative(face.getOpposite());
        // Both chunks must be loaded before any block state is read.
        if (world == null || !world.hasChunkAt(support) || !world.hasChunkAt(cell)) return null;
        BlockState state = world.getBlockState(support);
        if (state.isAir() || !state.getFluidState().isEmpty()) return null;
        Vec3 center = Vec3.atCenterOf(cell);
        // The ray starts at the cell center and runs 1.1 blocks, so it crosses the shared boundary
        // 0.5 blocks in and goes 0.6 blocks into the support block.
        Vec3 end = center.subtract(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(1.1d));
        BlockHitResult hit = state.getCollisionShape(world, support, CollisionContext.empty())
                .clip(center, end, support);
        return hit != null && hit.getDirection() == face
                ? new FaithTargetSurface(hit.getLocation(), face) : null;
    }
}
