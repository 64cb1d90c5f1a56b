// Stand-in for Minecraft's net.minecraft.world.item.BoatItem: only the members the program calls.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties);
    }
}
