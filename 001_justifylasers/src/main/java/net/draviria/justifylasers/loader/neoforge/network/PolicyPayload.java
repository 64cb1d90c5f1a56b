/*
 * Wraps a LaserPolicyPacket as a network payload registered under the energy_policy identifier.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PolicyPayload(LaserPolicyPacket packet) implements CustomPacketPayload {
    public static final Type<PolicyPayload> ID = new Type<>(JustifyLasers.id("energy_policy"));
    /**
     * Encoding and decoding go to the packet's write method and buffer constructor, so the packet
     * alone defines the byte layout and both sides must match.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PolicyPayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new PolicyPayload(new LaserPolicyPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
