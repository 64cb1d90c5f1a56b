/*
 * Gives a setter for the container screen's stored image height. @Mutable lets the generated
 * setter write the field even when it is final.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the panel height stored by vanilla be changed. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenSizeAccess {
    @Mutable
    @Accessor("imageHeight")
    void justifylasers$setPanelHeight(int height);
}
