/*
 * Holds a snapshot of one dimension's portal pairs, in-flight shots, held-object links and bursts,
 * serialized in that fixed section order. Each section is a VarInt count followed by its entries,
 * and the buffer constructor reads the sections through helper readers in the order write emits
 * them. Size budgets are enforced both on decoded counts and in the canonical constructor. deliver
 * passes snapshots to a static receiver.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.portal.PortalBurst;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPair;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPalette;
import net.draviria.justifylasers.loader.neoforge.portal.PortalShot;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public record PortalStatePacket(Identifier dimension, List<PortalPair> pairs, List<PortalShot> shots, Map<UUID, Integer> held, List<PortalBurst> bursts) {
    public static final Identifier ID = JustifyLasers.id("portal_state");

    public PortalStatePacket {
        // Copies into immutable collections, so later changes to the caller's lists or map cannot
        // alter the snapshot, and copyOf rejects null elements.
        pairs = List.copyOf(pairs); shots = List.copyOf(shots); held = Map.copyOf(held); bursts = List.copyOf(bursts);
        // Budgets are at most 256 pairs, 256 shots, 128 held entries and 128 bursts; exceeding any
        // of them throws before anything is written.
        if (pairs.size() > 256 || shots.size() > 256 || held.size() > 128 || bursts.size() > 128) throw new IllegalArgumentException("Portal snapshot exceeds budget");
    }

    /**
     * The shorter overloads fill missing sections with empty collections and chain down to the
     * full constructor.
     */
    public PortalStatePacket(Identifier dimension, List<PortalPair> pairs) { this(dimension, pairs, List.of()); }
    public PortalStatePacket(Identifier dimension, List<PortalPair> pairs, List<PortalShot> shots) { this(dimension, pairs, shots, Map.of()); }
    public PortalStatePacket(Identifier dimension, List<PortalPair> pairs, List<PortalShot> shots, Map<UUID, Integer> held) {
        this(dimension, pairs, shots, held, List.of());
    }

    /**
     * Java evaluates arguments left to right, so the helpers consume the dimension and the four
     * sections in exactly the order write produced them.
     */
    public PortalStatePacket(FriendlyByteBuf buf) { this(buf.readIdentifier(), readPairs(buf), readShots(buf), readHeld(buf), readBursts(buf)); }

    /**
     * Defaults to a no-op; deliver drops snapshots until a handler is assigned here.
     */
    public static Consumer<PortalStatePacket> receiver = packet -> {};
    public void deliver() { receiver.accept(this); }

    private static PortalFrame readFrame(FriendlyByteBuf buf) {
        // A leading boolean marks presence, and a missing frame decodes to null; otherwise center
        // x, y, z, face, up, width, height and rectangular follow, matching writeFrame.
        return buf.readBoolean() ? new PortalFrame(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readEnum(Direction.class), buf.readEnum(Direction.class), buf.readDouble(), buf.readDouble(), buf.readBoolean()) : null;
    }

    private static List<PortalPair> readPairs(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Rejects a negative or oversized count before sizing the list, so a corrupt VarInt cannot
        // request a huge allocation.
        if (count < 0 || count > 256) throw new IllegalArgumentException("Too many portals");
        ArrayList<PortalPair> pairs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each pair holds channel, owner, palette, blue frame, orange frame, the two opened
            // times, then the two colors.
            pairs.add(new PortalPair(buf.readUUID(), buf.readUUID(), buf.readEnum(PortalPalette.class),
                    readFrame(buf), readFrame(buf), buf.readLong(), buf.readLong(),
                    buf.readInt(), buf.readInt()));
        }
        return pairs;
    }

    private static void writeFrame(FriendlyByteBuf buf, PortalFrame frame) {
        // A present frame costs 44 bytes (1 flag, 24 for the center, 1 each for face and up, 16
        // for width and height, 1 for rectangular), and an absent one costs 1.
        buf.writeBoolean(frame != null);
        if (frame == null) return;
        buf.writeDouble(frame.center().x); buf.writeDouble(frame.center().y); buf.writeDouble(frame.center().z);
        buf.writeEnum(frame.face()); buf.writeEnum(frame.up()); buf.writeDouble(frame.width());
        buf.writeDouble(frame.height()); buf.writeBoolean(frame.rectangular());
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeIdentifier(dimension);
        // Each section starts with its VarInt size, and the constructor's budget keeps these
        // within the limits the readers accept.
        buf.writeVarInt(pairs.size());
        for (PortalPair pair : pairs) {
            // These writes must match readPairs field by field; an extra or missing field shifts
            // every later read.
            buf.writeUUID(pair.channel()); buf.writeUUID(pair.owner()); buf.writeEnum(pair.palette());
            writeFrame(buf, pair.blue()); writeFrame(buf, pair.orange());
            buf.writeLong(pair.blueOpened()); buf.writeLong(pair.orangeOpened());
            buf.writeInt(pair.firstColor()); buf.writeInt(pair.secondColor());
        }
        buf.writeVarInt(shots.size());
        for (PortalShot shot : shots) {
            // Owner precedes channel here, the reverse of the pair layout, and readShots mirrors
            // this order through width and height.
            buf.writeUUID(shot.owner()); buf.writeUUID(shot.channel()); buf.writeEnum(shot.palette());
            buf.writeEnum(shot.hand()); buf.writeBoolean(shot.orange());
            buf.writeDouble(shot.start().x); buf.writeDouble(shot.start().y); buf.writeDouble(shot.start().z);
            buf.writeDouble(shot.velocity().x); buf.writeDouble(shot.velocity().y); buf.writeDouble(shot.velocity().z);
            buf.writeEnum(shot.up()); buf.writeLong(shot.born()); buf.writeInt(shot.firstColor());
            buf.writeInt(shot.secondColor()); buf.writeDouble(shot.width()); buf.writeDouble(shot.height());
        }
        buf.writeVarInt(held.size());
        // Map iteration order is unspecified, which does no harm because readHeld rebuilds a
        // HashMap.
        held.forEach((player, entity) -> { buf.writeUUID(player); buf.writeVarInt(entity); });
        buf.writeVarInt(bursts.size());
        for (PortalBurst burst : bursts) {
            // Burst layout is owner, hand, shot birth as a long, position, color, then born as a
            // double, which readBursts mirrors.
            buf.writeUUID(burst.owner()); buf.writeEnum(burst.hand()); buf.writeLong(burst.shotBorn());
            buf.writeDouble(burst.position().x); buf.writeDouble(burst.position().y);
            buf.writeDouble(burst.position().z); buf.writeInt(burst.color()); buf.writeDouble(burst.born());
        }
    }

    private static List<PortalBurst> readBursts(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > 128) throw new IllegalArgumentException("Too many portal bursts");
        ArrayList<PortalBurst> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new PortalBurst(buf.readUUID(), buf.readEnum(InteractionHand.class), buf.readLong(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readInt(),
                    buf.readDouble()));
        }
        return result;
    }

    private static Map<UUID, Integer> readHeld(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > 128) throw new IllegalArgumentException("Too many held objects");
        // A repeated UUID overwrites its earlier entry, so the map can end up smaller than count.
        HashMap<UUID, Integer> held = new HashMap<>();
        for (int i = 0; i < count; i++) held.put(buf.readUUID(), buf.readVarInt());
        return held;
    }

    private static List<PortalShot> readShots(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > 256) throw new IllegalArgumentException("Too many shots");
        ArrayList<PortalShot> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new PortalShot(buf.readUUID(), buf.readUUID(), buf.readEnum(PortalPalette.class),
                    buf.readEnum(InteractionHand.class), buf.readBoolean(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readEnum(Direction.class), buf.readLong(), buf.readInt(),
                    buf.readInt(), buf.readDouble(), buf.readDouble()));
        }
        return result;
    }
}
