// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: only the members the program calls.
package net.minecraft.network.protocol.game;

/** The client side of play packets. */
public interface ClientGamePacketListener {
}
