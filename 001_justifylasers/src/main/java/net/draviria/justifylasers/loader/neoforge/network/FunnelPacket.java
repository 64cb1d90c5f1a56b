/*
 * Sends the excursion funnel spans for one dimension, copied into an unmodifiable list capped at
 * 4096 entries. Each span is written as source, start vector, facing, length, speed, reversed
 * flag, phase and diameter, and read back in exactly that order. Deliver forwards the decoded
 * packet to the static receiver.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FunnelPacket(Identifier dimension, List<FunnelSpan> fields) {
    public static final Identifier ID = JustifyLasers.id("excursion_funnels");
    public static Consumer<FunnelPacket> receiver = packet -> {};

    public FunnelPacket {
        fields = List.copyOf(fields);
        if (fields.size() > 4096) throw new IllegalArgumentException("Too many funnels");
    }

    public FunnelPacket(FriendlyByteBuf b) { this(b.readIdentifier(), read(b)); }

    public void deliver() { receiver.accept(this); }

    private static List<FunnelSpan> read(FriendlyByteBuf b) {
        int count = b.readVarInt();
        // The count is checked before it sizes the list, so a negative or huge VarInt throws here
        // instead of reaching the allocation.
        if (count < 0 || count > 4096) throw new IllegalArgumentException("Too many funnels");
        var result = new ArrayList<FunnelSpan>(count);
        for (int i = 0; i < count; i++) result.add(new FunnelSpan(b.readBlockPos(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readEnum(Direction.class), b.readDouble(), b.readUnsignedByte(), b.readBoolean(), b.readDouble(), b.readUnsignedByte()));
        return result;
    }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(fields.size());
        // Speed and diameter are each written as one byte and read unsigned, so they must stay
        // within 0 to 255 to arrive unchanged.
        for (var s : fields) { b.writeBlockPos(s.source()); b.writeDouble(s.start().x); b.writeDouble(s.start().y); b.writeDouble(s.start().z); b.writeEnum(s.facing()); b.writeDouble(s.length()); b.writeByte(s.speed()); b.writeBoolean(s.reversed()); b.writeDouble(s.phase()); b.writeByte(s.diameter()); }
    }
}
