/*
 * Wraps two steps of the server's player-movement check in a MovingPlatforms validation scope: the
 * player's move call, and the collision query that tests whether the player is inside anything
 * new. The collision query is also served by RigidBodyContact instead of the level.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import java.util.ArrayList;

import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.physics.RigidBodyContact;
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

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class RigidBodyServerMovementMixin {
	@Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
	private void justifylasers$validateMovingDeck(ServerPlayer player, MoverType type, Vec3 movement) {
		// try-with-resources closes the scope even if move throws, so the tolerance covers only
		// this single move.
		try (MovingPlatforms.Scope tolerance = MovingPlatforms.validation(player)) {
			player.move(type, movement);
		}
	}

	@Redirect(method = "isPlayerCollidingWithAnythingNew", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/lang/Iterable;"))
	private Iterable<VoxelShape> justifylasers$dynamicContactTolerance(LevelReader world, Entity player, AABB box) {
		try (MovingPlatforms.Scope tolerance = MovingPlatforms.validation(player)) {
			ArrayList<VoxelShape> shapes = new ArrayList<>();
			// forEach drains the whole sequence while the scope is still open, so any lazily
			// computed shapes are produced under the tolerance and not after close.
			RigidBodyContact.validationCollisions(world, player, box).forEach(shapes::add);
			return shapes;
		}
	}
}
