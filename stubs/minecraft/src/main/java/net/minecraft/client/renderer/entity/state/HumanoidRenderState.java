// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState: only the members the program calls.
package net.minecraft.client.renderer.entity.state;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
}
