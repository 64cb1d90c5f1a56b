/*
 * Reads three progress-screen fields: the progress value, whether the task has stopped, and
 * whether the screen should clear after stopping.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.gui.screens.ProgressScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ProgressScreen.class)
public interface ChamberTaskProgressAccess {
    @Accessor("progress")
    int chamberProgress();

    @Accessor("stop")
    boolean chamberDone();

    @Accessor("clearScreenAfterStop")
    boolean chamberClose();
}
