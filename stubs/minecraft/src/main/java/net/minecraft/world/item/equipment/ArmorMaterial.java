// Stand-in for Minecraft's net.minecraft.world.item.equipment.ArmorMaterial: only the members the program calls.
package net.minecraft.world.item.equipment;

public record ArmorMaterial(String name) {
}
