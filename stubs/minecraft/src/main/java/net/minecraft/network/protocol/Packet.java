// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only the members the program calls.
package net.minecraft.network.protocol;

/** A message for a listener of type T. */
public interface Packet<T> {
}
