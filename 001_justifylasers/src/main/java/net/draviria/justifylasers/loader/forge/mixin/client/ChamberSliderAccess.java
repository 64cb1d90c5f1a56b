/*
 * Exposes the protected current value of an AbstractSliderButton through a generated accessor.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.minecraft.client.gui.components.AbstractSliderButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSliderButton.class)
public interface ChamberSliderAccess {
    @Accessor("value") double chamberValue();
}
