// Stand-in for Minecraft's net.minecraft.network.Connection: only the members the program calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/**
 * A network connection; the stand-in has no socket. On the server the listener records what it sends; on a client
 * the packets sent through the connection are kept in sentPackets.
 */
public class Connection {
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }
}
