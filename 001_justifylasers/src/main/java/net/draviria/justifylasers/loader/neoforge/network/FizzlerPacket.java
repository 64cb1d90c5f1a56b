/*
 * Sends a dimension's fizzler fields together with a batch of entity dissolve events. The compact
 * constructor copies both lists into unmodifiable ones and caps them at 4096 fields and 128
 * events. The reader applies the same caps to the counts before looping, so a bad count fails
 * before any entries are read. Write and the read helpers must agree field by field, and deliver
 * forwards the packet to the static receiver.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.fizzler.DissolveMotion;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record FizzlerPacket(Identifier dimension, List<FizzlerSpan> fields, List<DissolveMotion> dissolved) {
    public static final Identifier ID = JustifyLasers.id("fizzlers");

    public static Consumer<FizzlerPacket> receiver = packet -> {};

    public FizzlerPacket {
        // List.copyOf also rejects a null list or null elements, so every span and event held here
        // is non-null.
        fields = List.copyOf(fields);
        dissolved = List.copyOf(dissolved);
        if (fields.size() > 4096 || dissolved.size() > 128) throw new IllegalArgumentException("Oversized field packet");
    }

    public FizzlerPacket(FriendlyByteBuf b) {
        this(b.readIdentifier(), readFields(b), readEvents(b));
    }

    public void deliver() { receiver.accept(this); }

    private static int count(FriendlyByteBuf b, int max) {
        int n = b.readVarInt();
        // A corrupt VarInt can decode as negative. Either a negative or an oversized count throws
        // before any element is read.
        if (n < 0 || n > max) throw new IllegalArgumentException("Invalid field packet");
        return n;
    }

    private static List<FizzlerSpan> readFields(FriendlyByteBuf b) {
        var out = new ArrayList<FizzlerSpan>();
        int n = count(b, 4096);
        // Each span is source, start as three doubles, facing, across, width as an unsigned byte,
        // length, then the lethal flag.
        for (int i = 0; i < n; i++) out.add(new FizzlerSpan(b.readBlockPos(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readEnum(Direction.class),
                b.readEnum(Direction.class), b.readUnsignedByte(), b.readDouble(), b.readBoolean()));
        return out;
    }

    private static List<DissolveMotion> readEvents(FriendlyByteBuf b) {
        var out = new ArrayList<DissolveMotion>();
        int n = count(b, 128);
        // Each event is an entity id followed by position and velocity as three doubles each. Java
        // evaluates arguments left to right, so position is read before velocity, matching write.
        for (int i = 0; i < n; i++) out.add(new DissolveMotion(b.readVarInt(), readVector(b), readVector(b)));
        return out;
    }

    private static Vec3 readVector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    private static void writeVector(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(fields.size());
        for (var s : fields) {
            b.writeBlockPos(s.source()); b.writeDouble(s.start().x); b.writeDouble(s.start().y); b.writeDouble(s.start().z);
            // Width is written as one byte and read back with readUnsignedByte, so only 0 to 255
            // survives the trip; 300 would arrive as 44.
            b.writeEnum(s.facing()); b.writeEnum(s.across()); b.writeByte(s.width()); b.writeDouble(s.length()); b.writeBoolean(s.lethal());
        }
        b.writeVarInt(dissolved.size());
        for (var event : dissolved) { b.writeVarInt(event.entityId()); writeVector(b, event.position()); writeVector(b, event.velocity()); }
    }
}
