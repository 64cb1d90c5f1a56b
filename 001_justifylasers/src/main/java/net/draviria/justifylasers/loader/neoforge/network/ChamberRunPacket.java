/*
 * Reports a chamber run's progress: its origin, a title of at most 80 characters, whether the run
 * is complete and a tick count that is not negative. The compact constructor enforces these rules
 * on both local and decoded packets, and deliver forwards the packet to the static receiver.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.chambers.ChamberOrigin;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record ChamberRunPacket(ChamberOrigin source, String title, boolean complete, long ticks) {
    public static final Identifier ID = JustifyLasers.id("chamber_run");
    public static Consumer<ChamberRunPacket> receiver = p -> {};

    public ChamberRunPacket {
        if (source == null || title == null || title.length() > 80 || ticks < 0L) throw new IllegalArgumentException("Invalid chamber progress");
    }

    public ChamberRunPacket(FriendlyByteBuf buffer) {
        // Rebuilds the ChamberOrigin from five fields in the order write sends them: address (up
        // to 1024 chars), chamber UUID, revision as a VarInt, sha256 (up to 64 chars) and run
        // UUID. Title, flag and ticks follow.
        this(new ChamberOrigin(buffer.readUtf(1024), buffer.readUUID(), buffer.readVarInt(), buffer.readUtf(64), buffer.readUUID()),
                buffer.readUtf(80), buffer.readBoolean(), buffer.readVarLong());
    }

    public void write(FriendlyByteBuf b) {
        b.writeUtf(source.address(), 1024); b.writeUUID(source.chamber()); b.writeVarInt(source.revision());
        b.writeUtf(source.sha256(), 64); b.writeUUID(source.run()); b.writeUtf(title, 80); b.writeBoolean(complete); b.writeVarLong(ticks);
    }

    public void deliver() { receiver.accept(this); }
}
