/*
 * Replaces Level's block-collision query with a chain of three stages: vanilla block shapes are
 * clipped by the portal network, then light-bridge shapes and moving-platform shapes are added on
 * top.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class LightBridgeCollisionMixin implements CollisionGetter {
	@Override
	public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
		Level level = (Level) (Object) this;
		// The lambda builds a new BlockCollisions iterator each time iteration starts, so the
		// returned Iterable can be walked more than once.
		Iterable<VoxelShape> collisions = () -> new BlockCollisions(level, entity, box, false, (pos, shape) -> shape);
		// Only the vanilla block shapes pass through portal clipping. The bridge and platform
		// stages receive its output, so their own shapes are never clipped.
		return MovingPlatforms.append(level, box, LightBridgeNetwork.appendCollisions(
				level, box, PortalNetwork.clipCollisions(level, entity, box, collisions)));
	}
}
