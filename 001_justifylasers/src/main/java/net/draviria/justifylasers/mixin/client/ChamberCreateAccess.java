/*
 * Exposes CreateWorldScreen's onCreate as an interface method, so other code can run vanilla world
 * creation directly.
 */
package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Calls the vanilla create path. */
@Mixin(CreateWorldScreen.class)
public interface ChamberCreateAccess {
  @Invoker("onCreate")
  void chamberCreateLevel();
}
