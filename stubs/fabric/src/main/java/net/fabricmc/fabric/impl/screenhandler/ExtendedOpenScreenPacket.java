// Stand-in for Fabric API's screen handler networking: the game's open-screen packet with the opening data of an extended menu type.
package net.fabricmc.fabric.impl.screenhandler;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

/** Carries the opening data as the type's codec wrote it; the client reads it back with its own registries. */
public final class ExtendedOpenScreenPacket extends ClientboundOpenScreenPacket {
    private final FriendlyByteBuf openingData;

    private ExtendedOpenScreenPacket(int containerId, ExtendedScreenHandlerType<?, ?> type, Component title, FriendlyByteBuf openingData) {
        super(containerId, type, title);
        this.openingData = openingData;
    }

    @SuppressWarnings("unchecked")
    public static <D> ExtendedOpenScreenPacket write(ClientboundOpenScreenPacket packet, ExtendedScreenHandlerType<?, D> type,
            Object data, RegistryAccess registries) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), registries);
        ((StreamCodec<RegistryFriendlyByteBuf, D>) type.getPacketCodec()).encode(buffer, (D) data);
        return new ExtendedOpenScreenPacket(packet.getContainerId(), type, packet.getTitle(), buffer);
    }

    @SuppressWarnings("unchecked")
    public <D> D read(ExtendedScreenHandlerType<?, D> type, RegistryAccess registries) {
        return ((StreamCodec<RegistryFriendlyByteBuf, D>) type.getPacketCodec()).decode(new RegistryFriendlyByteBuf(openingData, registries));
    }
}
