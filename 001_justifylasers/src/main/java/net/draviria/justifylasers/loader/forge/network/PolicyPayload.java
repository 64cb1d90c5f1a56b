/*
 * Wraps a laser policy packet as a custom payload under the energy_policy identifier. The codec
 * leaves every byte of encoding and decoding to the packet itself.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PolicyPayload(LaserPolicyPacket packet) implements CustomPacketPayload {
    /**
     * Unlike the sibling payloads, the type identifier is built here rather than taken from the
     * packet.
     */
    public static final Type<PolicyPayload> ID = new Type<>(JustifyLasers.id("energy_policy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PolicyPayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer), buffer -> new PolicyPayload(new LaserPolicyPacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
