// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** What a living entity holds and wears in the given slots, by the entity's id. */
public record ClientboundSetEquipmentPacket(int entity, Map<EquipmentSlot, ItemStack> slots)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEquipment(this);
    }
}
