// Stand-in for Minecraft's net.minecraft.network.Connection: only the members the program calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

/**
 * A network connection; the stand-in has no socket. The two ends of a connection inside this process are paired
 * ({@link #Connection(Connection)}): what one end sends, the other receives, and {@link #handleReceived} hands it in
 * order to that end's listener. An end with no other end (a test's player) keeps what it sends in sentPackets.
 */
public class Connection {
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    private final Queue<Packet<?>> received = new ConcurrentLinkedQueue<>();
    private Connection other;
    private Object listener;

    public Connection() {
    }

    /** The other end of the given connection. */
    public Connection(Connection other) {
        this.other = other;
        other.other = this;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return other != null;
    }

    public void send(Packet<?> packet) {
        if (other != null) other.received.add(packet);
        else sentPackets.add(packet);
    }

    /** Handles the packets the other end sent, in order, with this end's listener. */
    @SuppressWarnings("unchecked")
    public void handleReceived() {
        for (Packet<?> packet; (packet = received.poll()) != null; ) ((Packet<Object>) packet).handle(listener);
    }
}
