/*
 * Exposes the private shouldRenderShadow flag of EntityRenderDispatcher for reading.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface PortalDispatcherAccess {
	@Accessor("shouldRenderShadow")
	boolean justifylasers$renderShadows();
}
