/*
 * Adds light bridge and moving platform shapes to the block collisions that vanilla reports to an
 * entity, after clipping the real block shapes with the portal network. The stages are nested so
 * that block shapes go through PortalNetwork.clipCollisions first. Bridge shapes are then added by
 * LightBridgeNetwork.appendCollisions, and platform shapes last by MovingPlatforms.append.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A player must rest on a light bridge instead of falling through it.
 */
@Mixin(Level.class)
public abstract class LightBridgeCollisionMixin implements CollisionGetter {
    @Override
    public Iterable<VoxelShape> getBlockCollisionsFromContext(CollisionContext context, AABB box) {
        Level world = (Level) (Object) this;
        // Only entity-bound contexts carry an entity; any other context passes null to the portal
        // clip.
        Entity entity = context instanceof EntityCollisionContext source ? source.getEntity() : null;
        // A lambda rather than one iterator, so each pass over the Iterable builds a fresh
        // BlockCollisions and the result can be walked more than once.
        Iterable<VoxelShape> blocks = () -> new BlockCollisions<>(world, context, box, false, (pos, shape) -> shape);
        return MovingPlatforms.append(world, box, LightBridgeNetwork.appendCollisions(world, box, PortalNetwork.clipCollisions(world, entity, box, blocks)));
    }
}
