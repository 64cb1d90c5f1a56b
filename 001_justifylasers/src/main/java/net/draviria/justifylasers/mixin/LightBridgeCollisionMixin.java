/*
 * Replaces Level's block-collision lookup so entities also collide with portal-adjusted blocks,
 * light bridges and moving platforms. Vanilla block shapes are wrapped lazily and passed through
 * portal clipping. Light bridge shapes are appended next, then moving platform shapes, with each
 * stage taking the previous stage's iterable.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class LightBridgeCollisionMixin implements CollisionGetter {
    @Override
    public Iterable<VoxelShape> getBlockCollisionsFromContext(CollisionContext context, AABB box) {
        Level world = (Level) (Object) this;
        // A context not tied to an entity gives null, and that null is passed on to the portal
        // clipping.
        Entity entity = context instanceof EntityCollisionContext source ? source.getEntity() : null;
        // Written as a lambda so each iteration starts a fresh BlockCollisions walk, and the
        // mapper returns each shape unchanged.
        Iterable<VoxelShape> blocks = () -> new BlockCollisions<>(world, context, box, false,
                (pos, shape) -> shape);
        return MovingPlatforms.append(world, box, LightBridgeNetwork.appendCollisions(world, box,
                PortalNetwork.clipCollisions(world, entity, box, blocks)));
    }
}
