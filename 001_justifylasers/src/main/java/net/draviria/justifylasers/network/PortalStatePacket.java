/*
 * Snapshot of portal state for one dimension: portal pairs, shots, a UUID-to-integer map called
 * held, and bursts. Senders use the shorter constructors, which fill missing sections with empty
 * collections, and then call write. Receivers decode with the buffer constructor and hand the
 * result to the static receiver through deliver. The canonical constructor copies every collection
 * and enforces size caps, and each read helper checks the same cap before building its section.
 * write and the read helpers must list the fields in exactly the same order.
 */
package net.draviria.justifylasers.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.portal.PortalBurst;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalPair;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.portal.PortalShot;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public record PortalStatePacket(Identifier dimension, List<PortalPair> pairs, List<PortalShot> shots,
        Map<UUID, Integer> held, List<PortalBurst> bursts) {
    public static final Identifier ID = JustifyLasers.id("portal_state");

    /**
     * Starts as a no-op, so deliver drops snapshots until other code assigns a handler. Like any
     * static field, it is shared by every instance.
     */
    public static Consumer<PortalStatePacket> receiver = ignored -> { };

    /**
     * List.copyOf and Map.copyOf throw NullPointerException on a null collection, element, key or
     * value, and they return unmodifiable copies. The caps are 256 pairs, 256 shots, 128 held
     * entries and 128 bursts. The check runs on the copies, so it sees the final sizes.
     */
    public PortalStatePacket {
        pairs = List.copyOf(pairs);
        shots = List.copyOf(shots);
        held = Map.copyOf(held);
        bursts = List.copyOf(bursts);
        if (pairs.size() > 256 || shots.size() > 256 || held.size() > 128 || bursts.size() > 128) {
            throw new IllegalArgumentException("Portal snapshot exceeds budget");
        }
    }

    public PortalStatePacket(Identifier dimension, List<PortalPair> pairs) { this(dimension, pairs, List.of()); }
    public PortalStatePacket(Identifier dimension, List<PortalPair> pairs, List<PortalShot> shots) {
        this(dimension, pairs, shots, Map.of());
    }

    public PortalStatePacket(Identifier dimension, List<PortalPair> pairs, List<PortalShot> shots,
            Map<UUID, Integer> held) {
        this(dimension, pairs, shots, held, List.of());
    }

    public PortalStatePacket(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the sections are consumed in the same order
        // write emitted them: identifier, pairs, shots, held, bursts.
        this(buffer.readIdentifier(), readPairs(buffer), readShots(buffer), readHeld(buffer), readBursts(buffer));
    }

    public void deliver() { receiver.accept(this); }

    /**
     * This method defines the wire format: the dimension identifier, then four sections. Each
     * section is a var-int count followed by entries of fixed layout.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeIdentifier(dimension);
        buffer.writeVarInt(pairs.size());
        for (PortalPair pair : pairs) {
            buffer.writeUUID(pair.channel());
            buffer.writeUUID(pair.owner());
            buffer.writeEnum(pair.palette());
            // Either frame may be null. writeFrame writes a presence flag first, so a missing
            // frame costs a single byte.
            writeFrame(buffer, pair.blue());
            writeFrame(buffer, pair.orange());
            buffer.writeLong(pair.blueOpened());
            buffer.writeLong(pair.orangeOpened());
            buffer.writeInt(pair.firstColor());
            buffer.writeInt(pair.secondColor());
        }
        buffer.writeVarInt(shots.size());
        for (PortalShot shot : shots) {
            buffer.writeUUID(shot.owner());
            buffer.writeUUID(shot.channel());
            buffer.writeEnum(shot.palette());
            buffer.writeEnum(shot.hand());
            buffer.writeBoolean(shot.orange());
            buffer.writeDouble(shot.start().x);
            buffer.writeDouble(shot.start().y);
            buffer.writeDouble(shot.start().z);
            buffer.writeDouble(shot.velocity().x);
            buffer.writeDouble(shot.velocity().y);
            buffer.writeDouble(shot.velocity().z);
            buffer.writeEnum(shot.up());
            buffer.writeLong(shot.born());
            buffer.writeInt(shot.firstColor());
            buffer.writeInt(shot.secondColor());
            buffer.writeDouble(shot.width());
            buffer.writeDouble(shot.height());
        }
        buffer.writeVarInt(held.size());
        // Map.copyOf has no defined iteration order, so held entries can be written in any order.
        // This does not matter, because the reader rebuilds a HashMap.
        held.forEach((player, entity) -> {
            buffer.writeUUID(player);
            buffer.writeVarInt(entity);
        });
        buffer.writeVarInt(bursts.size());
        for (PortalBurst burst : bursts) {
            buffer.writeUUID(burst.owner());
            buffer.writeEnum(burst.hand());
            buffer.writeLong(burst.shotBorn());
            buffer.writeDouble(burst.position().x);
            buffer.writeDouble(burst.position().y);
            buffer.writeDouble(burst.position().z);
            buffer.writeInt(burst.color());
            // A burst's born is written as a double, while shotBorn is a long. readBursts reads
            // them with the same types at the same positions.
            buffer.writeDouble(burst.born());
        }
    }

    private static PortalFrame readFrame(FriendlyByteBuf buffer) {
        // A false presence flag gives null, matching what writeFrame does for a missing frame.
        // Otherwise the fields come in this order: center x, y, z, face, up, width, height,
        // rectangular.
        return buffer.readBoolean() ? new PortalFrame(new Vec3(buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble()), buffer.readEnum(Direction.class),
                buffer.readEnum(Direction.class), buffer.readDouble(), buffer.readDouble(),
                buffer.readBoolean()) : null;
    }

    private static void writeFrame(FriendlyByteBuf buffer, PortalFrame frame) {
        buffer.writeBoolean(frame != null);
        if (frame == null) return;
        buffer.writeDouble(frame.center().x);
        buffer.writeDouble(frame.center().y);
        buffer.writeDouble(frame.center().z);
        buffer.writeEnum(frame.face());
        buffer.writeEnum(frame.up());
        buffer.writeDouble(frame.width());
        buffer.writeDouble(frame.height());
        buffer.writeBoolean(frame.rectangular());
    }

    private static List<PortalPair> readPairs(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // The count is checked before the list is allocated, so an oversized count throws before
        // any capacity is reserved. A negative count from the var-int throws too.
        if (size < 0 || size > 256) throw new IllegalArgumentException("Too many portals");
        ArrayList<PortalPair> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // The reads follow the write loop: two UUIDs, palette, two frames, two longs, two
            // ints. Swapping any argument here would misread every later byte of the buffer.
            result.add(new PortalPair(buffer.readUUID(), buffer.readUUID(),
                    buffer.readEnum(PortalPalette.class), readFrame(buffer), readFrame(buffer),
                    buffer.readLong(), buffer.readLong(), buffer.readInt(), buffer.readInt()));
        }
        return result;
    }

    private static List<PortalShot> readShots(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 256) throw new IllegalArgumentException("Too many shots");
        ArrayList<PortalShot> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // Mirrors the shot write loop: two UUIDs, palette, hand, the orange flag, start and
            // velocity vectors, up, born, two colours, width and height.
            result.add(new PortalShot(buffer.readUUID(), buffer.readUUID(),
                    buffer.readEnum(PortalPalette.class), buffer.readEnum(InteractionHand.class),
                    buffer.readBoolean(), new Vec3(buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble()), new Vec3(buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble()), buffer.readEnum(Direction.class), buffer.readLong(),
                    buffer.readInt(), buffer.readInt(), buffer.readDouble(), buffer.readDouble()));
        }
        return result;
    }

    private static Map<UUID, Integer> readHeld(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 128) throw new IllegalArgumentException("Too many held objects");
        // A repeated UUID in the input overwrites the earlier entry, so the map can end up smaller
        // than the count that was read.
        HashMap<UUID, Integer> result = new HashMap<>();
        for (int index = 0; index < size; index++) {
            result.put(buffer.readUUID(), buffer.readVarInt());
        }
        return result;
    }

    private static List<PortalBurst> readBursts(FriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 128) throw new IllegalArgumentException("Too many portal bursts");
        ArrayList<PortalBurst> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // Mirrors the burst write loop: owner, hand, the long shotBorn, position, colour, then
            // born read as a double.
            result.add(new PortalBurst(buffer.readUUID(), buffer.readEnum(InteractionHand.class),
                    buffer.readLong(), new Vec3(buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble()), buffer.readInt(), buffer.readDouble()));
        }
        return result;
    }
}
