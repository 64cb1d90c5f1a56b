// Stand-in for Minecraft's net.minecraft.network.Connection: only the members the program calls.
package net.minecraft.network;

/** A client's network connection; the stand-in has no socket, the listener records what is sent. */
public class Connection {
}
