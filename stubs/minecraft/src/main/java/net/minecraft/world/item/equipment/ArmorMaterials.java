// Stand-in for Minecraft's net.minecraft.world.item.equipment.ArmorMaterials: only the members the program calls.
package net.minecraft.world.item.equipment;

public final class ArmorMaterials {
    public static final ArmorMaterial IRON = new ArmorMaterial("iron");

    private ArmorMaterials() {
    }
}
