/*
 * Finds the exact point where a target lands on a given face of the block behind it. It returns
 * null when the chunks are not loaded, the block is air or holds fluid, or the block's collision
 * shape does not present that face.
 */
package net.draviria.justifylasers.loader.forge.faith;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public record FaithTargetSurface(Vec3 point, Direction side) {
    public static FaithTargetSurface resolve(Level world, Vec3 target, Direction face) {
        // The face belongs to the support block, which sits opposite the face from the target
        // cell.
        BlockPos cell = BlockPos.containing(target), support = cell.relative(face.getOpposite());
        // Unloaded chunks return null, so no block state is read from them.
        if (world == null || !world.hasChunkAt(support) || !world.hasChunkAt(cell)) return null;
        BlockState state = world.getBlockState(support);
        if (state.isAir() || !state.getFluidState().isEmpty()) return null;
        // Casts 1.1 blocks from the cell center against the face normal; for face UP at cell
        // (0,5,0), the ray runs from (0.5,5.5,0.5) to (0.5,4.4,0.5) and hits a full block's top at
        // y 5.
        Vec3 center = Vec3.atCenterOf(cell), end = center.subtract(
                Vec3.atLowerCornerOf(face.getNormal()).scale(1.1));
        BlockHitResult hit = state.getCollisionShape(world, support, CollisionContext.empty()).clip(center, end, support);
        // The hit must be on the requested face, so a partial shape that the ray misses, or a hit
        // on another face, gives null.
        return hit != null && hit.getDirection() == face ? new FaithTargetSurface(hit.getLocation(), face) : null;
    }
}
