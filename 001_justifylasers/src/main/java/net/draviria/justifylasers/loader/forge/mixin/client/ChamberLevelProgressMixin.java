/*
 * Makes LevelLoadingScreen implement ChamberLevelProgress, so callers can read the world loading
 * percentage without touching the screen's private listener.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.chambers.ChamberLevelProgress;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.server.level.progress.StoringChunkProgressListener;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LevelLoadingScreen.class)
abstract class ChamberLevelProgressMixin implements ChamberLevelProgress {
    /**
     * The shadowed field binds to the listener the screen already owns rather than declaring a new
     * one.
     */
    @Shadow @Final private StoringChunkProgressListener progressListener;

    @Override
    public int chamberProgress() {
        return progressListener.getProgress();
    }
}
