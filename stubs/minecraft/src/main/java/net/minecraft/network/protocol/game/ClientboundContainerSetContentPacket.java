// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket: only the members the program calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Every slot of a menu, and the stack its player carries. */
public record ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items, ItemStack carriedItem)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerContent(this);
    }
}
