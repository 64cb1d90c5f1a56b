/*
 * Reads the private render setup held by a render type, which can then be used with
 * RenderSetupAccess.
 */
package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface RenderTypeAccess {
    @Accessor("state")
    RenderSetup justify$setup();
}
