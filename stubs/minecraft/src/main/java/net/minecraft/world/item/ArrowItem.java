// Stand-in for Minecraft's net.minecraft.world.item.ArrowItem: only the members the program calls.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }
}
