// Stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: block and entity collision queries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    List<VoxelShape> getEntityCollisions(Entity entity, AABB box);

    /** Whether no entity that blocks building overlaps the shape (moved into world space). */
    boolean isUnobstructed(Entity except, VoxelShape shape);

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean noCollision(Entity entity, AABB box) {
        // Unlike Minecraft, this stub does not count the world border as a collision.
        for (VoxelShape shape : getBlockCollisions(entity, box)) if (!shape.isEmpty()) return false;
        return getEntityCollisions(entity, box).isEmpty();
    }

    default Iterable<VoxelShape> getCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>(getEntityCollisions(entity, box));
        for (VoxelShape shape : getBlockCollisions(entity, box)) shapes.add(shape);
        return shapes;
    }

    default Iterable<VoxelShape> getPreMoveCollisions(Entity entity, AABB box, Vec3 oldPosition) {
        return getCollisions(entity, box);
    }

    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return getBlockCollisionsFromContext(entity == null ? CollisionContext.empty() : CollisionContext.of(entity), box);
    }

    default Iterable<VoxelShape> getBlockCollisionsFromContext(CollisionContext context, AABB box) {
        return () -> new BlockCollisions<>(this, context, box, false, (pos, shape) -> shape);
    }
}
