/*
 * Reads a slider widget's stored value field through a generated getter.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.gui.components.AbstractSliderButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSliderButton.class)
public interface ChamberSliderAccess {
    @Accessor("value")
    double chamberValue();
}
