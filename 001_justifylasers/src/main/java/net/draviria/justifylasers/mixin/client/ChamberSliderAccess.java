package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.gui.components.AbstractSliderButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the vanilla slider widget's value fraction. */
@Mixin(AbstractSliderButton.class)
public interface ChamberSliderAccess {
  /**
   * Exposes the slider's raw value field, a fraction from 0 to 1.
   */
  @Accessor("value")
  double chamberValue();
}
