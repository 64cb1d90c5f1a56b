/*
 * Reports a chamber run: an origin, a title, a completion flag and a tick count. The compact
 * constructor rejects a null origin, a null title, a title over 80 characters or negative ticks,
 * and it also runs for decoded packets. write emits the fields in exactly the order the buffer
 * constructor reads them. The origin goes first as address (up to 1024 chars), chamber UUID,
 * varint revision, sha256 (up to 64 chars) and run UUID.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.chambers.ChamberOrigin;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ChamberRunPacket(ChamberOrigin source, String title, boolean complete, long ticks) {
	public static final ResourceLocation ID = JustifyLasers.id("chamber_run");
	public static Consumer<ChamberRunPacket> receiver = p -> {
	};

	public ChamberRunPacket {
		if (source == null || title == null || title.length() > 80 || ticks < 0L) {
			throw new IllegalArgumentException("Invalid chamber progress");
		}
	}

	public ChamberRunPacket(FriendlyByteBuf b) {
		this(new ChamberOrigin(b.readUtf(1024), b.readUUID(), b.readVarInt(), b.readUtf(64), b.readUUID()),
				b.readUtf(80), b.readBoolean(), b.readVarLong());
	}

	public void write(FriendlyByteBuf b) {
		b.writeUtf(this.source.address(), 1024);
		b.writeUUID(this.source.chamber());
		b.writeVarInt(this.source.revision());
		b.writeUtf(this.source.sha256(), 64);
		b.writeUUID(this.source.run());
		b.writeUtf(this.title, 80);
		b.writeBoolean(this.complete);
		// Ticks are already known to be non-negative from the constructor check.
		b.writeVarLong(this.ticks);
	}

	public void deliver() {
		receiver.accept(this);
	}
}
