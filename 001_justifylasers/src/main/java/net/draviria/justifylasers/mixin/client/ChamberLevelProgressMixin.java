/*
 * Makes the level-loading screen implement ChamberLevelProgress, reporting its load tracker's
 * server progress as a whole percentage.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.chambers.ChamberLevelProgress;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.LevelLoadTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Reads vanilla's server chunk-loading tracker while the level-load screen is active. */
@Mixin(LevelLoadingScreen.class)
abstract class ChamberLevelProgressMixin implements ChamberLevelProgress {
  @Shadow
  private LevelLoadTracker loadTracker;

  @Override
  public int chamberProgress() {
    // The fraction is scaled by 100 and rounded, so 0.456 gives 46; clamping keeps any value
    // outside 0 to 1 within 0 to 100.
    return Math.clamp(Math.round(loadTracker.serverProgress() * 100), 0, 100);
  }
}
