// Stand-in for Minecraft's net.minecraft.world.item.equipment.ArmorType: only the members the program calls.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/** A piece of armour and the slot it is worn in. */
public enum ArmorType {
    BOOTS(EquipmentSlot.FEET);

    private final EquipmentSlot slot;

    ArmorType(EquipmentSlot slot) {
        this.slot = slot;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }
}
