/*
 * Exposes CreateWorldScreen's onCreate through a generated invoker, so other code can start world
 * creation directly.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreateWorldScreen.class)
public interface ChamberCreateAccess {
    @Invoker("onCreate")
    void chamberCreateLevel();
}
