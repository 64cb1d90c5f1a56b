// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: payloads between the server and its players.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playC2S().require(type);
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The payload goes out on the player's connection, as the game's custom payload packet. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry.playS2C().require(payload.type());
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /**
     * The host's part (fabric/mixin/networking): a payload that the player's client sent, read through the codec of
     * its type, goes to the receiver registered for that type.
     */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload read = PayloadTypeRegistry.playC2S().transmit(payload, player.registryAccess());
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(read.type());
        if (handler != null) {
            handler.receive(read, () -> player);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}
