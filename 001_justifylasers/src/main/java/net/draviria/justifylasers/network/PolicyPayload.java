/*
 * Wraps a LaserPolicyPacket as a custom payload. Its type uses its own identifier, energy_policy,
 * rather than one taken from the packet. The codec delegates to the packet's write method and
 * buffer constructor.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PolicyPayload(LaserPolicyPacket packet) implements CustomPacketPayload {
    public static final Type<PolicyPayload> ID = new Type<>(JustifyLasers.id("energy_policy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PolicyPayload> CODEC =
            StreamCodec.ofMember((v, b) -> v.packet.write(b),
                    b -> new PolicyPayload(new LaserPolicyPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
