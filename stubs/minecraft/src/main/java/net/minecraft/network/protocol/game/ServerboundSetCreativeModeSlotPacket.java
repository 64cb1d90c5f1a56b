// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** A creative client put this stack into slot slotNum of its player's inventory menu. */
public record ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleSetCreativeModeSlot(this);
    }
}
