/*
 * Carries a dimension id and at most 4096 light-bridge spans. write and the buffer constructor
 * must keep the same field order: per span, its fields in record order, then a presence flag and,
 * when set, three projection vectors. deliver hands the packet to the static receiver, which
 * ignores it until replaced.
 */
package net.draviria.justifylasers.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.bridge.BridgeProjection;
import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** The light-bridge spans of one dimension that a player can see. */
public record LightBridgePacket(Identifier dimension, List<LightBridgeSpan> spans) {
    public static final Identifier ID = JustifyLasers.id("light_bridges");
    /**
     * The receiver does nothing until some code assigns one, so packets delivered before that are
     * dropped.
     */
    public static Consumer<LightBridgePacket> receiver = p -> {};

    /**
     * Both the sending and the receiving path pass through here, so the 4096 cap holds on both
     * sides and the list cannot change afterwards.
     */
    public LightBridgePacket {
        spans = List.copyOf(spans);
        if (spans.size() > 4096) throw new IllegalArgumentException("Too many light bridges");
    }

    public LightBridgePacket(FriendlyByteBuf b) {
        this(b.readIdentifier(), read(b));
    }

    public void deliver() {
        receiver.accept(this);
    }

    private static List<LightBridgeSpan> read(FriendlyByteBuf b) {
        int count = b.readVarInt();
        // Bounded before presizing, so a bad count cannot request a huge list.
        if (count < 0 || count > 4096) throw new IllegalArgumentException("Too many light bridges");
        List<LightBridgeSpan> spans = new ArrayList<>(count);
        // Java evaluates the arguments left to right, which matches write: origin, facing, mount,
        // rolled, rotation, section, connections, width, length, rgb, lumens, flag.
        for (int i = 0; i < count; i++)
            spans.add(new LightBridgeSpan(b.readBlockPos(), b.readEnum(Direction.class), b.readEnum(Direction.class),
                    b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readDouble(),
                    b.readInt(), b.readVarInt(), b.readBoolean() ? new BridgeProjection(vector(b), vector(b), vector(b)) : null));
        return spans;
    }

    private static Vec3 vector(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension);
        b.writeVarInt(spans.size());
        for (LightBridgeSpan s : spans) {
            b.writeBlockPos(s.origin());
            b.writeEnum(s.facing());
            b.writeEnum(s.mount());
            b.writeBoolean(s.rolled());
            b.writeVarInt(s.rotation());
            b.writeVarInt(s.section());
            b.writeVarInt(s.connections());
            b.writeVarInt(s.width());
            b.writeDouble(s.length());
            b.writeInt(s.rgb());
            b.writeVarInt(s.lumens());
            // The flag is written before the vectors, in the order origin, across, normal, so that
            // vector() reads them back into the same slots.
            b.writeBoolean(s.projection() != null);
            if (s.projection() != null)
                for (Vec3 v : new Vec3[] {s.projection().origin(), s.projection().across(), s.projection().normal()}) {
                    b.writeDouble(v.x);
                    b.writeDouble(v.y);
                    b.writeDouble(v.z);
                }
        }
    }
}
