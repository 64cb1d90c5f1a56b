/*
 * Accessor interface that returns the private setup held by a render type.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the setup of a render type. */
@Mixin(RenderType.class)
public interface RenderTypeAccess {
   @Accessor("state") RenderSetup justify$setup();
}
