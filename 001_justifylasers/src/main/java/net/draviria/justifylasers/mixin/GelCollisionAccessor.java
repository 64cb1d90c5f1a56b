/*
 * Exposes the entity's private collide method so gel code can clip a velocity against surrounding
 * collision shapes.
 */
package net.draviria.justifylasers.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface GelCollisionAccessor {
    @Invoker("collide")
    Vec3 justifylasers$resolveGelMovement(Vec3 velocity);
}
