// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: block reads and ray casts against block shapes.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context,
                (ctx, pos) -> clipCell(ctx, ctx.getFrom(), ctx.getTo(), pos),
                ctx -> {
                    Vec3 back = ctx.getFrom().subtract(ctx.getTo());
                    return BlockHitResult.miss(ctx.getTo(), Direction.getApproximateNearest(back.x, back.y, back.z), BlockPos.containing(ctx.getTo()));
                });
    }

    /**
     * Visits the cells the segment crosses, in order, until visit answers non-null; answers that,
     * or miss's answer when no cell did.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visit, Function<C, T> miss) {
        if (from.equals(to)) return miss.apply(context);
        Vec3 start = from.lerp(to, -1.0E-7);
        Vec3 end = to.lerp(from, -1.0E-7);
        double dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        int x = Mth.floor(start.x), y = Mth.floor(start.y), z = Mth.floor(start.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1.0 - Mth.frac(start.x) : Mth.frac(start.x));
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1.0 - Mth.frac(start.y) : Mth.frac(start.y));
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1.0 - Mth.frac(start.z) : Mth.frac(start.z));
        while (true) {
            T result = visit.apply(context, new BlockPos(x, y, z));
            if (result != null) return result;
            if (maxX > 1.0 && maxY > 1.0 && maxZ > 1.0) return miss.apply(context);
            if (maxX < maxY && maxX < maxZ) {
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                y += stepY;
                maxY += deltaY;
            } else {
                z += stepZ;
                maxZ += deltaZ;
            }
        }
    }

    /** The shape's hit on the segment, or null. */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // This stub ignores state and returns the shape's own hit, unlike Minecraft, which also
        // clips the state's interaction shape and can take that hit's face.
        return shape.isEmpty() ? null : shape.clip(from, to, pos);
    }

    private BlockHitResult clipCell(ClipContext context, Vec3 from, Vec3 to, BlockPos pos) {
        BlockState state = getBlockState(pos);
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        // Block shapes are clipped directly here, while Minecraft routes them through
        // clipWithInteractionOverride.
        BlockHitResult block = blockShape.isEmpty() ? null : blockShape.clip(from, to, pos);
        VoxelShape fluidShape = context.getFluidShape(getFluidState(pos), this, pos);
        BlockHitResult fluid = fluidShape.isEmpty() ? null : fluidShape.clip(from, to, pos);
        if (block == null) return fluid;
        if (fluid == null) return block;
        return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(fluid.getLocation()) ? block : fluid;
    }
}
