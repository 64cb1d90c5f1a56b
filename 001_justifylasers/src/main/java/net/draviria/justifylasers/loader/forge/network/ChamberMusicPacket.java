/*
 * Describes music for a chamber identified by UUID: a track name plus an optional timeline of
 * seven integers. Every construction path, decoding included, runs the compact constructor, which
 * rejects a null chamber and passes the track to ChamberMusicTrack.require. The timeline travels
 * as a presence flag followed by seven ints. deliver forwards the packet to the static receiver,
 * which does nothing until it is assigned.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.chambers.ChamberMusicTrack;
import net.draviria.justifylasers.loader.forge.chambers.ChamberTimeline;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record ChamberMusicPacket(UUID chamber, String track, ChamberTimeline timeline) {
	public static final ResourceLocation ID = JustifyLasers.id("chamber_music");
	public static Consumer<ChamberMusicPacket> receiver = packet -> {
	};

	public ChamberMusicPacket {
		if (chamber == null) {
			throw new IllegalArgumentException("Missing chamber");
		}

		ChamberMusicTrack.require(track);
	}

	/**
	 * Sends no timeline, which encodes as a false flag with no ints after it.
	 */
	public ChamberMusicPacket(UUID chamber, String track) {
		this(chamber, track, null);
	}

	public ChamberMusicPacket(FriendlyByteBuf buffer) {
		// The track is capped at 64 characters on both read and write, so a longer name cannot
		// round-trip.
		this(buffer.readUUID(), buffer.readUtf(64), readTimeline(buffer));
	}

	private static ChamberTimeline readTimeline(FriendlyByteBuf buffer) {
		return buffer.readBoolean() ? new ChamberTimeline(
				buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
				buffer.readInt(), buffer.readInt()) : null;
	}

	public void write(FriendlyByteBuf buffer) {
		buffer.writeUUID(this.chamber);
		buffer.writeUtf(this.track, 64);
		// The seven ints are written in the order readTimeline passes them to the ChamberTimeline
		// constructor. All seven are plain ints, so swapping two on either side scrambles the
		// timeline without any error.
		buffer.writeBoolean(this.timeline != null);
		if (this.timeline != null) {
			buffer.writeInt(this.timeline.minX());
			buffer.writeInt(this.timeline.minY());
			buffer.writeInt(this.timeline.minZ());
			buffer.writeInt(this.timeline.maxX());
			buffer.writeInt(this.timeline.maxY());
			buffer.writeInt(this.timeline.maxZ());
			buffer.writeInt(this.timeline.offsetX());
		}
	}

	public void deliver() {
		receiver.accept(this);
	}
}
