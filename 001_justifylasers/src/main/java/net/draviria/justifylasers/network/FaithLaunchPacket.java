/*
 * Carries a launch of a player entity from a start point toward a target over a number of ticks,
 * either as a precisely computed flight or as a plain ballistic launch. The record is built,
 * written to a buffer, decoded and passed to the receiver. apply then checks it against the local
 * player again before moving them.
 */
package net.draviria.justifylasers.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.faith.FaithLaunch;
import net.draviria.justifylasers.faith.FaithMotion;
import net.draviria.justifylasers.faith.FaithTrajectory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record FaithLaunchPacket(Identifier dimension, int entityId, Vec3 start, Vec3 target, int ticks, boolean highPrecision, boolean invertedArc) {
    /**
     * The shorter constructors default invertedArc to false and, one level further down,
     * highPrecision to true.
     */
    public FaithLaunchPacket(Identifier dimension, int entityId, Vec3 start, Vec3 target, int ticks, boolean highPrecision) {
        this(dimension, entityId, start, target, ticks, highPrecision, false);
    }

    public FaithLaunchPacket(Identifier dimension, int entityId, Vec3 start, Vec3 target, int ticks) {
        this(dimension, entityId, start, target, ticks, true);
    }

    public static final Identifier ID = JustifyLasers.id("faith_launch");
    public static Consumer<FaithLaunchPacket> receiver = p -> {};

    /**
     * The computed flight is thrown away here. The call is made only for whatever checking
     * FaithTrajectory.flight does, and that checking covers every way the record is built,
     * including decoding.
     */
    public FaithLaunchPacket {
        FaithTrajectory.flight(start, target, ticks, invertedArc);
    }

    public FaithLaunchPacket(FriendlyByteBuf b) {
        this(b.readIdentifier(), b.readVarInt(), vector(b), vector(b), b.readVarInt(), b.readBoolean(), b.readBoolean());
    }

    private static Vec3 vector(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static void vector(FriendlyByteBuf b, Vec3 value) {
        b.writeDouble(value.x); b.writeDouble(value.y); b.writeDouble(value.z);
    }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(entityId); vector(b, start); vector(b, target);
        b.writeVarInt(ticks); b.writeBoolean(highPrecision); b.writeBoolean(invertedArc);
    }

    public void deliver() { receiver.accept(this); }

    public void apply(Player player) {
        // Acts only on the client side, and only for the player whose entity id and dimension
        // match the packet.
        if (player == null || player.getId() != entityId || !player.level().dimension().identifier().equals(dimension)
                || !player.level().isClientSide()) return;
        // distanceToSqr gives the squared distance, so a limit of 4 means the player must be
        // within 2 blocks of the start point.
        if (player.position().distanceToSqr(start) > 4) return;
        // The precise path begins at the player's actual position, not at the start point that was
        // sent; the two can be up to 2 blocks apart.
        if (highPrecision) FaithMotion.begin(player, FaithTrajectory.flight(player.position(), target, ticks, invertedArc));
        else FaithLaunch.ballistic(player, target, ticks);
    }
}
