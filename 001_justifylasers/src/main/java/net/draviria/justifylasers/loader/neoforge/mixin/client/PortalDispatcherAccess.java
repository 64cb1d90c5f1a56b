/*
 * Accessor mixin that exposes the entity render dispatcher's shouldRenderShadow flag; callers cast
 * the dispatcher to this interface to read it.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface PortalDispatcherAccess {
    @Accessor("shouldRenderShadow")
    boolean justifylasers$renderShadows();
}
