/*
 * Finds the exact point on a block face where a faith launch should land, or returns null when
 * there is no solid face there.
 */
package net.draviria.justifylasers.loader.neoforge.faith;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public record FaithTargetSurface(Vec3 point, Direction side) {
    public static FaithTargetSurface resolve(final Level world, final Vec3 target, final Direction face) {
        final var cell = BlockPos.containing(target);
        final var support = cell.relative(face.getOpposite());
        if (world == null || !world.hasChunkAt(support) || !world.hasChunkAt(cell)) {
            return null;
        }

        final BlockState state = world.getBlockState(support);
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return null;
        }

        // Casts a ray from the center of the target cell 1.1 blocks toward the supporting block's
        // collision shape and accepts only a hit on the requested face. For face UP over a full
        // block, the hit is the top of the support, at the bottom of the cell.
        final var center = Vec3.atCenterOf(cell);
        final var end = center.subtract(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(1.1));
        final BlockHitResult hit = state.getCollisionShape(world, support, CollisionContext.empty())
                .clip(center, end, support);
        return hit != null && hit.getDirection() == face
                ? new FaithTargetSurface(hit.getLocation(), face)
                : null;
    }
}
