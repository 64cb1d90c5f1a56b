/*
 * Describes launching a player, identified by entity id, from a start point to a target over a
 * number of ticks, either along a precise trajectory or ballistically, optionally with an inverted
 * arc. The compact constructor calls FaithTrajectory.flight and discards the result, so anything
 * that call throws aborts construction, decoding included. Vectors travel as three doubles each,
 * in one shared field order. deliver hands the packet to the static receiver.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.faith.FaithLaunch;
import net.draviria.justifylasers.loader.forge.faith.FaithMotion;
import net.draviria.justifylasers.loader.forge.faith.FaithTrajectory;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record FaithLaunchPacket(
		ResourceLocation dimension,
		int entityId,
		Vec3 start,
		Vec3 target,
		int ticks,
		boolean highPrecision,
		boolean invertedArc
) {
	public FaithLaunchPacket {
		FaithTrajectory.flight(start, target, ticks, invertedArc);
	}

	/**
	 * Defaults invertedArc to false.
	 */
	public FaithLaunchPacket(
			ResourceLocation dimension,
			int entityId,
			Vec3 start,
			Vec3 target,
			int ticks,
			boolean highPrecision
	) {
		this(dimension, entityId, start, target, ticks, highPrecision, false);
	}

	/**
	 * Defaults highPrecision to true and, through the six-argument form, invertedArc to false.
	 */
	public FaithLaunchPacket(ResourceLocation dimension, int entityId, Vec3 start, Vec3 target, int ticks) {
		this(dimension, entityId, start, target, ticks, true);
	}

	public static final ResourceLocation ID = JustifyLasers.id("faith_launch");
	public static Consumer<FaithLaunchPacket> receiver = packet -> {
	};

	public FaithLaunchPacket(FriendlyByteBuf buffer) {
		this(buffer.readResourceLocation(), buffer.readVarInt(), vector(buffer), vector(buffer),
				buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
	}

	private static Vec3 vector(FriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * Writes x, y, z in the order the reading overload of the same name consumes them.
	 */
	private static void vector(FriendlyByteBuf buffer, Vec3 vector) {
		buffer.writeDouble(vector.x);
		buffer.writeDouble(vector.y);
		buffer.writeDouble(vector.z);
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeResourceLocation(this.dimension);
		buffer.writeVarInt(this.entityId);
		vector(buffer, this.start);
		vector(buffer, this.target);
		buffer.writeVarInt(this.ticks);
		buffer.writeBoolean(this.highPrecision);
		buffer.writeBoolean(this.invertedArc);
	}

	public void deliver() {
		receiver.accept(this);
	}

	/**
	 * Acts only on a client-side player whose id and dimension both match the packet.
	 */
	public void apply(Player player) {
		if (player == null || player.getId() != this.entityId
				|| !player.level().dimension().location().equals(this.dimension)
				|| !player.level().isClientSide()) {
			return;
		}

		// The squared bound 4.0 allows drift of up to 2 blocks from start. A player 1.5 blocks
		// away gives 2.25 and proceeds, while one 2.5 blocks away gives 6.25 and is ignored.
		if (player.position().distanceToSqr(this.start) > 4.0D) {
			return;
		}

		// The precise path is recomputed from the player's current position rather than start, so
		// the drift accepted above does not offset the flight.
		if (this.highPrecision) {
			FaithMotion.begin(
					player,
					FaithTrajectory.flight(player.position(), this.target, this.ticks, this.invertedArc)
			);
		} else {
			FaithLaunch.ballistic(player, this.target, this.ticks);
		}
	}
}
