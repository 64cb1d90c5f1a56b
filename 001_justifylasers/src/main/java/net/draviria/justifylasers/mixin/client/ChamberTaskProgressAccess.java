package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.gui.screens.ProgressScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads vanilla's generic progress task without making Aperture mutate it. */
@Mixin(ProgressScreen.class)
public interface ChamberTaskProgressAccess {
  /**
   * Only accessors, no setters, so the vanilla progress task is never written here.
   */
  @Accessor("stop")
  boolean chamberDone();

  @Accessor("progress")
  int chamberProgress();

  @Accessor("clearScreenAfterStop")
  boolean chamberClose();
}
