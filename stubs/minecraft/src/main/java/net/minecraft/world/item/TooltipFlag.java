// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only the type, as tooltip callbacks name it.
package net.minecraft.world.item;

public interface TooltipFlag {
}
