/*
 * Sends a chamber id, a music track name and an optional timeline box through a byte buffer to a
 * receiver that can be replaced. Decoding goes through the compact constructor's checks too, so a
 * packet with bad values fails while it is being read.
 */
package net.draviria.justifylasers.network;

import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.chambers.ChamberMusicTrack;
import net.draviria.justifylasers.chambers.ChamberTimeline;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ChamberMusicPacket(UUID chamber, String track, ChamberTimeline timeline) {
    public static final Identifier ID = JustifyLasers.id("chamber_music");
    public static Consumer<ChamberMusicPacket> receiver = p -> {};

    /**
     * Rejects a missing chamber id and leaves checking of the track name to
     * ChamberMusicTrack.require; a null timeline is allowed.
     */
    public ChamberMusicPacket {
        if (chamber == null) throw new IllegalArgumentException("Missing chamber");
        ChamberMusicTrack.require(track);
    }

    public ChamberMusicPacket(UUID chamber, String track) { this(chamber, track, null); }

    public ChamberMusicPacket(FriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readUtf(64), readTimeline(buffer));
    }

    private static ChamberTimeline readTimeline(FriendlyByteBuf b) {
        // The seven ints are read in the same order write emits them: min x, y, z, then max x, y,
        // z, then the x offset. A false flag yields a null timeline.
        return b.readBoolean() ? new ChamberTimeline(b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt(),
                b.readInt(), b.readInt()) : null;
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeUUID(chamber);
        buffer.writeUtf(track, 64);
        buffer.writeBoolean(timeline != null);
        if (timeline != null) {
            buffer.writeInt(timeline.minX()); buffer.writeInt(timeline.minY()); buffer.writeInt(timeline.minZ());
            buffer.writeInt(timeline.maxX()); buffer.writeInt(timeline.maxY()); buffer.writeInt(timeline.maxZ());
            buffer.writeInt(timeline.offsetX());
        }
    }

    public void deliver() { receiver.accept(this); }
}
