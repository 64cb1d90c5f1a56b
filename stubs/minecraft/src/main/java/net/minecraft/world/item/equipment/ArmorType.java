// Stand-in for Minecraft's net.minecraft.world.item.equipment.ArmorType: only the members the program calls.
package net.minecraft.world.item.equipment;

public enum ArmorType {
    BOOTS
}
