package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/**
 * Asks to re-aim a mirror to the given yaw and pitch. Every field comes off the wire, so apply()
 * must re-check all of them before anything changes.
 */
public record MirrorAimPacket(BlockPos pos, InteractionHand hand, int slot, double yaw, double pitch) {
    public static final Identifier ID = JustifyLasers.id("mirror_aim");

    public MirrorAimPacket(FriendlyByteBuf b) {
        this(b.readBlockPos(), b.readEnum(InteractionHand.class), b.readByte(), b.readDouble(), b.readDouble());
    }

    public void write(FriendlyByteBuf b) {
        b.writeBlockPos(pos);
        b.writeEnum(hand);
        // Read back with readByte, so the value must fit a signed byte; hotbar slots and 40 both
        // do.
        b.writeByte(slot);
        b.writeDouble(yaw);
        b.writeDouble(pitch);
    }

    /**
     * Mirrors belong to the Lasers addon, which is not part of this program, so no block here can
     * be re-aimed and every request is dropped.
     */
    public void apply(Player player) {
    }
}
