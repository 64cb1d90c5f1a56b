/*
 * Bundles fizzler field spans for one dimension with dissolve events for entities, and moves both
 * through a byte buffer to a receiver that can be replaced. Both lists are copied and capped, at
 * 4096 spans and 128 events, when the record is built. The caps are checked again on the count
 * while decoding, so an oversized count fails before any element is read.
 */
package net.draviria.justifylasers.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.fizzler.DissolveMotion;
import net.draviria.justifylasers.fizzler.FizzlerSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FizzlerPacket(Identifier dimension, List<FizzlerSpan> fields, List<DissolveMotion> dissolved) {
    public static final Identifier ID = JustifyLasers.id("fizzlers");
    public static Consumer<FizzlerPacket> receiver = p -> {};

    /**
     * The copies are taken first, so the size check and the stored lists see the same contents.
     * List.copyOf also rejects null elements.
     */
    public FizzlerPacket(Identifier dimension, List<FizzlerSpan> fields, List<DissolveMotion> dissolved) {
        fields = List.copyOf(fields);
        dissolved = List.copyOf(dissolved);
        if (fields.size() > 4096 || dissolved.size() > 128)
            throw new IllegalArgumentException("Oversized field packet");
        this.dimension = dimension;
        this.fields = fields;
        this.dissolved = dissolved;
    }

    public FizzlerPacket(FriendlyByteBuf b) { this(b.readIdentifier(), readFields(b), readEvents(b)); }

    public void deliver() { receiver.accept(this); }

    /**
     * Reads a VarInt length and throws if it is negative or above max. Both lists use it, each
     * with its own cap.
     */
    private static int count(FriendlyByteBuf b, int max) {
        int n = b.readVarInt();
        if (n < 0 || n > max) throw new IllegalArgumentException("Invalid field packet");
        return n;
    }

    private static List<FizzlerSpan> readFields(FriendlyByteBuf b) {
        List<FizzlerSpan> out = new ArrayList<>();
        // Each span is read as source position, start vector, facing, across, width as an unsigned
        // byte, length and the lethal flag. This is the order write uses.
        for (int n = count(b, 4096), i = 0; i < n; i++) {
            out.add(new FizzlerSpan(b.readBlockPos(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readEnum(Direction.class), b.readEnum(Direction.class), b.readUnsignedByte(), b.readDouble(),
                    b.readBoolean()));
        }
        return out;
    }

    private static List<DissolveMotion> readEvents(FriendlyByteBuf b) {
        List<DissolveMotion> out = new ArrayList<>();
        // Each event is an entity id followed by a position vector and then a velocity vector.
        for (int n = count(b, 128), i = 0; i < n; i++) out.add(new DissolveMotion(b.readVarInt(), readVector(b), readVector(b)));
        return out;
    }

    private static Vec3 readVector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    private static void writeVector(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(fields.size());
        for (FizzlerSpan s : fields) {
            b.writeBlockPos(s.source()); b.writeDouble(s.start().x); b.writeDouble(s.start().y); b.writeDouble(s.start().z);
            // Width goes out through writeByte and comes back unsigned, so any width from 0 to 255
            // arrives unchanged.
            b.writeEnum(s.facing()); b.writeEnum(s.across()); b.writeByte(s.width()); b.writeDouble(s.length()); b.writeBoolean(s.lethal());
        }
        b.writeVarInt(dissolved.size());
        for (DissolveMotion e : dissolved) { b.writeVarInt(e.entityId()); writeVector(b, e.position()); writeVector(b, e.velocity()); }
    }
}
