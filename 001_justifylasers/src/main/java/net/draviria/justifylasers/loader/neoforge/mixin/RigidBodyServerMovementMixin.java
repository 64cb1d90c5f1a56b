package net.draviria.justifylasers.loader.neoforge.mixin;

import java.util.ArrayList;

import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyContact;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs server movement validation inside a moving platform validation scope.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class RigidBodyServerMovementMixin {
    /**
     * Try-with-resources closes the validation scope even when move throws.
     */
    private void justifylasers$validateMovingDeck(ServerPlayer player, MoverType type, Vec3 movement) {
        try (MovingPlatforms.Scope validation = MovingPlatforms.validation(player)) {
            player.move(type, movement);
        }
    }

    /**
     * Collisions are copied into a list while the scope is open. A lazy Iterable would be read
     * after the scope had already closed.
     */
    private Iterable<VoxelShape> justifylasers$dynamicContactTolerance(LevelReader world, Entity player, AABB box, Vec3 previousPosition) {
        try (MovingPlatforms.Scope validation = MovingPlatforms.validation(player)) {
            ArrayList<VoxelShape> shapes = new ArrayList<>();
            RigidBodyContact.validationCollisions(world, player, box, previousPosition).forEach(shapes::add);
            return shapes;
        }
    }
}
