// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: the payload types allowed each way.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>("play S2C");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_C2S = new PayloadTypeRegistry<>("play C2S");
    private final String name;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return PLAY_C2S;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException(type.id() + " is already registered for " + name);
        }
    }

    /** The host's part: a payload of a type not registered this way cannot be sent. */
    public void require(CustomPacketPayload.Type<?> type) {
        if (!codecs.containsKey(type)) {
            throw new IllegalArgumentException(type.id() + " is not registered for " + name);
        }
    }

    /**
     * The host's part: the payload as the receiving side reads it. The codec registered for its type writes it to a
     * buffer, and reads it back with the receiving side's registries; bytes left unread stop the packet.
     */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload transmit(CustomPacketPayload payload, RegistryAccess registries) {
        require(payload.type());
        StreamCodec<Object, CustomPacketPayload> codec = (StreamCodec<Object, CustomPacketPayload>) codecs.get(payload.type());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), registries);
        codec.encode(buffer, payload);
        CustomPacketPayload read = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("payload " + payload.type().id() + " was larger than its codec read, "
                    + buffer.readableBytes() + " bytes extra");
        }
        return read;
    }
}
