package net.draviria.justifylasers.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.network.SaberStatePacket;

/** Which hands of each player, by entity id, hold a lit saber, as the server last reported. */
public final class SaberFencingClient {
    private static final Map<Integer, SaberStatePacket> STATES = new ConcurrentHashMap<>();

    /** A player with no lit saber is forgotten. */
    public static void receive(SaberStatePacket packet) {
        if (packet.mainHand() || packet.offHand()) STATES.put(packet.entity(), packet);
        else STATES.remove(packet.entity());
    }

    private SaberFencingClient() {
    }
}
