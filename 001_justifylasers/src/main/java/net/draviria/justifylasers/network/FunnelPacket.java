/*
 * Sends every excursion funnel span in a dimension through a byte buffer to a receiver that can be
 * replaced. The record copies its list and caps it at 4096 entries. read checks the same cap on
 * the incoming count before it allocates, so a huge count cannot size the list.
 */
package net.draviria.justifylasers.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.funnel.FunnelSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FunnelPacket(Identifier dimension, List<FunnelSpan> fields) {
    public static final Identifier ID = JustifyLasers.id("excursion_funnels");
    public static Consumer<FunnelPacket> receiver = p -> {};
    /**
     * The copy is taken before the size check, so later changes to the caller's list do not reach
     * the packet.
     */
    public FunnelPacket { fields = List.copyOf(fields); if (fields.size() > 4096) throw new IllegalArgumentException("Too many funnels"); }
    public FunnelPacket(FriendlyByteBuf b) { this(b.readIdentifier(), read(b)); }
    public void deliver() { receiver.accept(this); }

    private static List<FunnelSpan> read(FriendlyByteBuf b) {
        int count = b.readVarInt();
        if (count < 0 || count > 4096) throw new IllegalArgumentException("Too many funnels");
        var result = new ArrayList<FunnelSpan>(count);
        // Fields are read as source, start vector, facing, length, speed as an unsigned byte,
        // reversed flag, phase and diameter as an unsigned byte, matching write. Speed and
        // diameter therefore hold values from 0 to 255.
        for (int i = 0; i < count; i++) result.add(new FunnelSpan(b.readBlockPos(), new Vec3(b.readDouble(), b.readDouble(),
                b.readDouble()), b.readEnum(Direction.class), b.readDouble(), b.readUnsignedByte(), b.readBoolean(),
                b.readDouble(), b.readUnsignedByte()));
        return result;
    }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(fields.size());
        for (var s : fields) {
            b.writeBlockPos(s.source()); b.writeDouble(s.start().x); b.writeDouble(s.start().y); b.writeDouble(s.start().z);
            b.writeEnum(s.facing()); b.writeDouble(s.length()); b.writeByte(s.speed()); b.writeBoolean(s.reversed());
            b.writeDouble(s.phase()); b.writeByte(s.diameter());
        }
    }
}
