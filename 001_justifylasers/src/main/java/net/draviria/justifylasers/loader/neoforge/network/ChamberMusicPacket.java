/*
 * Carries a chamber id, a track name and an optional timeline box with an offset. Construction
 * rejects a null chamber and passes the track to ChamberMusicTrack.require, so decoded packets go
 * through the same checks as locally built ones. The timeline is encoded as a presence flag
 * followed by seven ints, and deliver forwards the packet to the static receiver.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberMusicTrack;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberTimeline;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ChamberMusicPacket(UUID chamber, String track, ChamberTimeline timeline) {
    public static final Identifier ID = JustifyLasers.id("chamber_music");
    public static Consumer<ChamberMusicPacket> receiver = p -> {};

    public ChamberMusicPacket {
        if (chamber == null) throw new IllegalArgumentException("Missing chamber");
        ChamberMusicTrack.require(track);
    }

    /**
     * Builds a packet with no timeline, which write then sends as a false flag only.
     */
    public ChamberMusicPacket(UUID chamber, String track) { this(chamber, track, null); }

    public ChamberMusicPacket(FriendlyByteBuf buffer) {
        // Track names are read with a 64-character cap, the same limit write uses.
        this(buffer.readUUID(), buffer.readUtf(64), readTimeline(buffer));
    }

    private static ChamberTimeline readTimeline(FriendlyByteBuf b) {
        // Reads the seven ints in the order write sends them: minX, minY, minZ, maxX, maxY, maxZ,
        // offsetX. Changing the order on either side would shift every coordinate.
        return b.readBoolean() ? new ChamberTimeline(b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readInt()) : null;
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeUUID(this.chamber);
        buffer.writeUtf(this.track, 64);
        buffer.writeBoolean(timeline != null);
        if (timeline != null) {
            buffer.writeInt(timeline.minX()); buffer.writeInt(timeline.minY());
            buffer.writeInt(timeline.minZ()); buffer.writeInt(timeline.maxX());
            buffer.writeInt(timeline.maxY()); buffer.writeInt(timeline.maxZ());
            buffer.writeInt(timeline.offsetX());
        }
    }

    public void deliver() { receiver.accept(this); }
}
