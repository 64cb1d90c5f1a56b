/*
 * Runs two steps of the server's handling of player movement inside a MovingPlatforms.validation
 * scope for the entity being checked. The player's move in handleMovePlayer is wrapped unchanged.
 * The pre-move collision query in isEntityCollidingWithAnythingNew is replaced with
 * RigidBodyContact.validationCollisions. Try-with-resources closes each scope even if the wrapped
 * call throws.
 */
package net.draviria.justifylasers.mixin;

import java.util.ArrayList;

import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.physics.RigidBodyContact;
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
 * Scopes the server's player-position validation to moving-platform
 * validation for the player being checked.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class RigidBodyServerMovementMixin {
    /** Moves the player inside a moving-platform validation scope. */
    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
    private void justifylasers$validateMovingDeck(ServerPlayer player, MoverType type, Vec3 movement) {
        try (MovingPlatforms.Scope ignored = MovingPlatforms.validation(player)) {
            // Makes the same move call as the redirected site, with its arguments unchanged; only
            // the surrounding scope is added.
            player.move(type, movement);
        }
    }

    /** Collects the validation collisions inside a moving-platform validation scope. */
    @Redirect(method = "isEntityCollidingWithAnythingNew", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getPreMoveCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/phys/Vec3;)Ljava/lang/Iterable;"))
    private Iterable<VoxelShape> justifylasers$dynamicContactTolerance(
        LevelReader world, Entity moving, AABB box, Vec3 indicated) {
        // The scope is opened for the moving entity passed to the query, not for the packet
        // listener's own player field.
        try (MovingPlatforms.Scope ignored = MovingPlatforms.validation(moving)) {
            var collisions = new ArrayList<VoxelShape>();
            // The results are copied into a list while the scope is still open; if the iterable
            // were evaluated lazily, handing it back directly would let iteration happen after the
            // scope closes.
            RigidBodyContact.validationCollisions(world, moving, box, indicated)
                .forEach(collisions::add);
            return collisions;
        }
    }
}
