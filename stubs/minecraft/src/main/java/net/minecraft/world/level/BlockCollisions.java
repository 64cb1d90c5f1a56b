// Stand-in for Minecraft's net.minecraft.world.level.BlockCollisions: walks the block collision shapes touching a box.
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> implements Iterator<T> {
    private final CollisionGetter getter;
    private final CollisionContext context;
    private final AABB box;
    private final boolean onlySuffocating;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int x, y, z;
    private T next;

    public BlockCollisions(CollisionGetter getter, CollisionContext context, AABB box, boolean onlySuffocating,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.getter = getter;
        this.context = context;
        this.box = box;
        this.onlySuffocating = onlySuffocating;
        this.result = result;
        // One extra cell around the box catches shapes taller than their cell, as fences are.
        this.minX = Mth.floor(box.minX - 1.0E-7) - 1;
        this.minY = Math.max(Mth.floor(box.minY - 1.0E-7) - 1, getter.getMinY());
        this.minZ = Mth.floor(box.minZ - 1.0E-7) - 1;
        this.maxX = Mth.floor(box.maxX + 1.0E-7) + 1;
        this.maxY = Math.min(Mth.floor(box.maxY + 1.0E-7) + 1, getter.getMaxY());
        this.maxZ = Mth.floor(box.maxZ + 1.0E-7) + 1;
        this.x = minX;
        this.y = minY;
        this.z = minZ;
    }

    private T computeNext() {
        while (y <= maxY) {
            pos.set(x, y, z);
            if (++x > maxX) {
                x = minX;
                if (++z > maxZ) {
                    z = minZ;
                    y++;
                }
            }
            BlockState state = getter.getBlockState(pos);
            // With onlySuffocating this stub tests for a full-block collision shape, where
            // Minecraft tests whether the state suffocates.
            if (state.isAir() || onlySuffocating && !state.isCollisionShapeFullBlock(getter, pos)) continue;
            VoxelShape shape = state.getCollisionShape(getter, pos, context);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            // Overlaps under 1.0E-7, as the shapes' own collide ignores, count as touching only.
            for (AABB part : moved.toAabbs()) {
                // Every cell of the widened box can produce a hit here, unlike Minecraft, which
                // skips its corners and takes its outer layer only for blocks with large collision
                // shapes.
                if (part.intersects(box.deflate(1.0E-7))) return result.apply(pos, moved);
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next == null) next = computeNext();
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T value = next;
        next = null;
        return value;
    }
}
