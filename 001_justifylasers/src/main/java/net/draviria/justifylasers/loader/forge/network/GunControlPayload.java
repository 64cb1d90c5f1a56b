/*
 * Carries a LaserGunControlPacket as a custom payload under the packet's own id, encoding with its
 * write method and decoding by constructing it from the buffer, which reads the hand enum and the
 * firing flag.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GunControlPayload(LaserGunControlPacket packet) implements CustomPacketPayload {
    public static final Type<GunControlPayload> ID = new Type<>(LaserGunControlPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, GunControlPayload> CODEC = StreamCodec.ofMember(
        (value, buffer) -> value.packet.write(buffer),
        buffer -> new GunControlPayload(new LaserGunControlPacket(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
