/*
 * Gives the level loading screen a whole-number server load percentage through the
 * ChamberLevelProgress interface.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberLevelProgress;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.LevelLoadTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LevelLoadingScreen.class)
abstract class ChamberLevelProgressMixin implements ChamberLevelProgress {
    @Shadow
    private LevelLoadTracker loadTracker;

    @Override
    public int chamberProgress() {
        // The fraction is scaled to percent, rounded, then clamped. For example, 0.456 gives 46,
        // and any value above 1 reports 100.
        return Math.clamp(Math.round(loadTracker.serverProgress() * 100F), 0, 100);
    }
}
