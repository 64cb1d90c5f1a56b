package net.draviria.justifylasers.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the image height of a container screen be changed at runtime. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenSizeAccess {
  @Accessor("imageHeight")
  @Mutable
  void justifylasers$setPanelHeight(int height);
}
