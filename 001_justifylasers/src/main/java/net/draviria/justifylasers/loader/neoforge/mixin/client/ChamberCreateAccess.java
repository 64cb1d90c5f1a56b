/*
 * Exposes the create-world screen's onCreate method so other code can start world creation on a
 * given screen.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CreateWorldScreen.class)
public interface ChamberCreateAccess {
    @Invoker(value = "onCreate")
    void chamberCreateLevel();
}
