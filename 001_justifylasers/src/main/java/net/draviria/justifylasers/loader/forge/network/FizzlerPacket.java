/*
 * Carries, for one dimension, up to 4096 field spans and up to 128 dissolve events, each list
 * prefixed by a varint count. The compact constructor copies both lists and enforces the same
 * limits that decoding checks, so an oversized packet fails on either side. A span travels as
 * source position, start vector, two directions, width byte, length and lethal flag. An event
 * travels as entity id, position and velocity. deliver passes the packet to the static receiver.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.fizzler.DissolveMotion;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FizzlerPacket(
		ResourceLocation dimension,
		List<FizzlerSpan> fields,
		List<DissolveMotion> dissolved
) {
	public static final ResourceLocation ID = JustifyLasers.id("fizzlers");
	public static Consumer<FizzlerPacket> receiver = packet -> {
	};

	public FizzlerPacket {
		// List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not
		// reach the packet. It throws on a null list or a null element.
		fields = List.copyOf(fields);
		dissolved = List.copyOf(dissolved);
		if (fields.size() > 4096 || dissolved.size() > 128) {
			throw new IllegalArgumentException("Oversized field packet");
		}
	}

	public FizzlerPacket(FriendlyByteBuf buffer) {
		this(
				buffer.readResourceLocation(),
				readFields(buffer),
				readEvents(buffer)
		);
	}

	public void deliver() {
		receiver.accept(this);
	}

	/**
	 * Rejects a negative count or one above maximum before any element is read. A corrupt prefix
	 * such as 100000 therefore fails at once instead of looping through the buffer.
	 */
	private static int count(FriendlyByteBuf buffer, int maximum) {
		int count = buffer.readVarInt();
		if (count < 0 || count > maximum) {
			throw new IllegalArgumentException("Invalid field packet");
		}

		return count;
	}

	private static List<FizzlerSpan> readFields(FriendlyByteBuf buffer) {
		ArrayList<FizzlerSpan> result = new ArrayList<>();
		int count = count(buffer, 4096);

		for (int index = 0; index < count; index++) {
			// Argument order must mirror write: source, start, facing, across, width, length,
			// lethal.
			result.add(new FizzlerSpan(
					buffer.readBlockPos(),
					new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					buffer.readEnum(Direction.class),
					buffer.readEnum(Direction.class),
					buffer.readUnsignedByte(),
					buffer.readDouble(),
					buffer.readBoolean()
			));
		}

		return result;
	}

	private static List<DissolveMotion> readEvents(FriendlyByteBuf buffer) {
		ArrayList<DissolveMotion> result = new ArrayList<>();
		int count = count(buffer, 128);

		for (int index = 0; index < count; index++) {
			result.add(new DissolveMotion(
					buffer.readVarInt(),
					readVector(buffer),
					readVector(buffer)
			));
		}

		return result;
	}

	private static Vec3 readVector(FriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void writeVector(FriendlyByteBuf buffer, Vec3 vector) {
		buffer.writeDouble(vector.x);
		buffer.writeDouble(vector.y);
		buffer.writeDouble(vector.z);
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeResourceLocation(this.dimension);
		// The size written here is already capped by the constructor, so the receiving count check
		// accepts it.
		buffer.writeVarInt(this.fields.size());
		for (FizzlerSpan field : this.fields) {
			buffer.writeBlockPos(field.source());
			buffer.writeDouble(field.start().x);
			buffer.writeDouble(field.start().y);
			buffer.writeDouble(field.start().z);
			buffer.writeEnum(field.facing());
			buffer.writeEnum(field.across());
			// Width travels as one byte and is read unsigned, so only 0 to 255 round-trips; 300
			// would arrive as 44.
			buffer.writeByte(field.width());
			buffer.writeDouble(field.length());
			buffer.writeBoolean(field.lethal());
		}
		buffer.writeVarInt(this.dissolved.size());
		for (DissolveMotion event : this.dissolved) {
			buffer.writeVarInt(event.entityId());
			writeVector(buffer, event.position());
			writeVector(buffer, event.velocity());
		}
	}
}
