// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: only the members the program calls.
package net.minecraft.network.protocol;

/** A message for a listener of type T. */
public interface Packet<T> {
    /** Hands the packet to the listener's method for its kind. */
    void handle(T listener);
}
