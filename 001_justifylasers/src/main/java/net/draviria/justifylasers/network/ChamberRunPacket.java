/*
 * Reports a chamber run's origin, title, completion flag and elapsed tick count through a byte
 * buffer to a receiver that can be replaced. The origin's five fields are written inline, one
 * after another, so write and the buffer constructor must list them in the same order.
 */
package net.draviria.justifylasers.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.chambers.ChamberOrigin;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ChamberRunPacket(ChamberOrigin source, String title, boolean complete, long ticks) {
    public static final Identifier ID = JustifyLasers.id("chamber_run");
    public static Consumer<ChamberRunPacket> receiver = p -> {};

    public ChamberRunPacket {
        // Refuses titles longer than 80 characters and negative tick counts. The 80-character cap
        // matches the limit used when the title is written and read.
        if (source == null || title == null || title.length() > 80 || ticks < 0)
            throw new IllegalArgumentException("Invalid chamber progress");
    }

    public ChamberRunPacket(FriendlyByteBuf b) {
        // The string limits of 1024, 64 and 80 mirror those in write, and readUtf enforces them on
        // incoming data.
        this(new ChamberOrigin(b.readUtf(1024), b.readUUID(), b.readVarInt(), b.readUtf(64), b.readUUID()),
                b.readUtf(80), b.readBoolean(), b.readVarLong());
    }

    public void write(FriendlyByteBuf b) {
        b.writeUtf(source.address(), 1024); b.writeUUID(source.chamber()); b.writeVarInt(source.revision());
        b.writeUtf(source.sha256(), 64); b.writeUUID(source.run());
        b.writeUtf(title, 80); b.writeBoolean(complete); b.writeVarLong(ticks);
    }

    public void deliver() { receiver.accept(this); }
}
