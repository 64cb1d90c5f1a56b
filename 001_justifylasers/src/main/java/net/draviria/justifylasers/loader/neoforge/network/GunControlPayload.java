/*
 * Wraps a LaserGunControlPacket (hand plus firing flag) as a NeoForge custom payload whose type
 * reuses the packet identifier. The codec delegates to the packet's write method and its buffer
 * constructor.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GunControlPayload(LaserGunControlPacket packet) implements CustomPacketPayload {
    public static final Type<GunControlPayload> ID = new Type<>(LaserGunControlPacket.ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, GunControlPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new GunControlPayload(new LaserGunControlPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
