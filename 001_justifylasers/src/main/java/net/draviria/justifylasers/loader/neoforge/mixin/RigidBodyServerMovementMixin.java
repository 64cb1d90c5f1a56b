/*
 * Wraps two steps of server-side player movement checks in a MovingPlatforms validation scope.
 * Each scope is opened and closed with try-with-resources, so it closes even if the wrapped call
 * throws. One step is the move call in handleMovePlayer. The other is the pre-move collision
 * lookup, which is replaced by RigidBodyContact.validationCollisions.
 */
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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Runs server movement validation inside a moving platform validation scope.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class RigidBodyServerMovementMixin {
    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
    private void justifylasers$validateMovingDeck(ServerPlayer player, MoverType type, Vec3 movement) {
        try (MovingPlatforms.Scope validation = MovingPlatforms.validation(player)) {
            // Same arguments as vanilla; only the surrounding scope is added.
            player.move(type, movement);
        }
    }

    /**
     * Replaces vanilla's getPreMoveCollisions with RigidBodyContact's validation shapes, keeping
     * the same arguments.
     */
    @Redirect(method = "isEntityCollidingWithAnythingNew", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getPreMoveCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/phys/Vec3;)Ljava/lang/Iterable;"))
    private Iterable<VoxelShape> justifylasers$dynamicContactTolerance(LevelReader world, Entity player, AABB box, Vec3 previousPosition) {
        try (MovingPlatforms.Scope validation = MovingPlatforms.validation(player)) {
            // The shapes are copied into a list while the scope is still open. A lazy Iterable
            // would otherwise be walked by the caller only after the scope had closed on return.
            ArrayList<VoxelShape> shapes = new ArrayList<>();
            RigidBodyContact.validationCollisions(world, player, box, previousPosition).forEach(shapes::add);
            return shapes;
        }
    }
}
