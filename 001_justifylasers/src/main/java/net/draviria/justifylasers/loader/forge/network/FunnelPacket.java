/*
 * Carries up to 4096 excursion funnel spans for one dimension after a varint count. Each span
 * travels as source position, start vector, facing, length, speed byte, reversed flag, phase and
 * diameter byte. The limit is checked on the count before any span is read and again in the
 * compact constructor, which also copies the list into an unmodifiable one. deliver forwards the
 * packet to the static receiver.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record FunnelPacket(ResourceLocation dimension, List<FunnelSpan> fields) {
	public static final ResourceLocation ID = JustifyLasers.id("excursion_funnels");
	public static Consumer<FunnelPacket> receiver = p -> {
	};

	public FunnelPacket {
		fields = List.copyOf(fields);
		if (fields.size() > 4096) {
			throw new IllegalArgumentException("Too many funnels");
		}
	}

	public FunnelPacket(FriendlyByteBuf b) {
		this(b.readResourceLocation(), read(b));
	}

	public void deliver() {
		receiver.accept(this);
	}

	private static List<FunnelSpan> read(FriendlyByteBuf b) {
		int count = b.readVarInt();
		if (count < 0 || count > 4096) {
			throw new IllegalArgumentException("Too many funnels");
		}

		// Presizing happens only after the count check, so a bad count cannot request a huge
		// array.
		ArrayList<FunnelSpan> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(new FunnelSpan(b.readBlockPos(),
					new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readEnum(Direction.class),
					b.readDouble(), b.readUnsignedByte(), b.readBoolean(), b.readDouble(), b.readUnsignedByte()));
		}

		return result;
	}

	public void write(FriendlyByteBuf b) {
		b.writeResourceLocation(this.dimension);
		b.writeVarInt(this.fields.size());
		for (FunnelSpan s : this.fields) {
			b.writeBlockPos(s.source());
			b.writeDouble(s.start().x);
			b.writeDouble(s.start().y);
			b.writeDouble(s.start().z);
			b.writeEnum(s.facing());
			b.writeDouble(s.length());
			// Speed and diameter are single bytes read back unsigned, so only 0 to 255 survive the
			// trip.
			b.writeByte(s.speed());
			b.writeBoolean(s.reversed());
			b.writeDouble(s.phase());
			b.writeByte(s.diameter());
		}
	}
}
