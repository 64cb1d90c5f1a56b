/*
 * Tells a client to launch a player entity from start toward target over a number of ticks, on an
 * arc that can be inverted. High precision or a simpler ballistic launch is chosen by a flag.
 * Construction calls FaithTrajectory.flight with start, target, ticks and the arc flag and
 * discards the result, so any exception it throws rejects the packet, decoded ones included. On
 * receipt deliver hands the packet to the static receiver, and apply checks it against the local
 * player before motion starts.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.faith.FaithLaunch;
import net.draviria.justifylasers.loader.neoforge.faith.FaithMotion;
import net.draviria.justifylasers.loader.neoforge.faith.FaithTrajectory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record FaithLaunchPacket(Identifier dimension, int entityId, Vec3 start, Vec3 target, int ticks, boolean highPrecision, boolean invertedArc) {
    /**
     * The shorter constructors default invertedArc to false and, in the next one, highPrecision to
     * true.
     */
    public FaithLaunchPacket(Identifier dimension, int entityId, Vec3 start, Vec3 target, int ticks, boolean highPrecision) {
        this(dimension, entityId, start, target, ticks, highPrecision, false);
    }

    public FaithLaunchPacket(Identifier dimension, int entityId, Vec3 start, Vec3 target, int ticks) {
        this(dimension, entityId, start, target, ticks, true);
    }
    public static final Identifier ID = JustifyLasers.id("faith_launch");
    public static Consumer<FaithLaunchPacket> receiver = p -> {};

    public FaithLaunchPacket {
        FaithTrajectory.flight(start, target, ticks, invertedArc);
    }

    public FaithLaunchPacket(FriendlyByteBuf b) {
        // Fields are read in write's order: dimension, entity id as a VarInt, start and target as
        // three doubles each, ticks as a VarInt, then the two flags.
        this(b.readIdentifier(), b.readVarInt(), vector(b), vector(b), b.readVarInt(), b.readBoolean(), b.readBoolean());
    }

    private static Vec3 vector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    private static void vector(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(entityId);
        vector(b, start); vector(b, target); b.writeVarInt(ticks); b.writeBoolean(highPrecision); b.writeBoolean(invertedArc);
    }

    public void deliver() { receiver.accept(this); }

    public void apply(Player player) {
        // Acts only on a client-side player whose entity id and dimension match the packet.
        if (player == null || player.getId() != entityId || !player.level().dimension().identifier().equals(dimension) || !player.level().isClientSide()) return;
        // Skips the launch if the player is more than 2 blocks from start (squared distance 4).
        // For example, an offset of 1.5 on both x and z gives 4.5 and is ignored.
        if (player.position().distanceToSqr(start) > 4D) return;
        // High precision recomputes the flight from the player's current position, not the start
        // that was sent. Otherwise FaithLaunch.ballistic gets only target and ticks.
        if (highPrecision) FaithMotion.begin(player, FaithTrajectory.flight(player.position(), target, ticks, invertedArc));
        else FaithLaunch.ballistic(player, target, ticks);
    }
}
