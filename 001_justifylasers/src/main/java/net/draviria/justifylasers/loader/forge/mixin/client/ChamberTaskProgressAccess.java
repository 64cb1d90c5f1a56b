/*
 * Reads ProgressScreen's private progress percentage, stop flag and clear-after-stop flag through
 * generated accessors, so other code can follow a running task.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.minecraft.client.gui.screens.ProgressScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ProgressScreen.class)
public interface ChamberTaskProgressAccess {
    @Accessor("progress") int chamberProgress();

    @Accessor("stop") boolean chamberDone();

    @Accessor("clearScreenAfterStop") boolean chamberClose();
}
