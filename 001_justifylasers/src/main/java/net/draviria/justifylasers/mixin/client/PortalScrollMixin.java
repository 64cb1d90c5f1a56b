/*
 * Gives mouse-wheel input to the mod's tag and portal controls before vanilla handles it, and
 * cancels the vanilla scroll when either one consumes it.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.PortalControls;
import net.draviria.justifylasers.client.TagControls;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class PortalScrollMixin {
	@Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
	private void justifylasers$zoomWheel(long window, double horizontal, double vertical, CallbackInfo ci) {
		Minecraft client = Minecraft.getInstance();
		// Only scrolls on the game's own window count. TagControls is asked first, and
		// short-circuiting means PortalControls is asked only when TagControls declines, so a
		// single scroll is never handled by both.
		if (window == client.getWindow().handle() && (TagControls.scroll(client, vertical) || PortalControls.scroll(client, vertical))) ci.cancel();
	}
}
