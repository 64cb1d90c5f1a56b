/*
 * Snapshots the portals, in-flight shots, held objects and bursts of one dimension for the wire.
 * The canonical constructor copies every collection and enforces size budgets. The buffer
 * constructor reads the sections in the order write emits them: dimension, pairs, shots, held,
 * bursts. Decoded snapshots go to a replaceable static receiver through deliver.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.portal.PortalBurst;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalPair;
import net.draviria.justifylasers.loader.forge.portal.PortalPalette;
import net.draviria.justifylasers.loader.forge.portal.PortalShot;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

public record PortalStatePacket(ResourceLocation dimension, List<PortalPair> pairs, List<PortalShot> shots,
                                Map<UUID, Integer> held, List<PortalBurst> bursts) {
    public static final ResourceLocation ID = JustifyLasers.id("portal_state");
    /** Handler invoked by {@link #deliver()}. */
    public static Consumer<PortalStatePacket> receiver = p -> {};

    /**
     * Copying makes the record immutable and detached from the caller's collections. List.copyOf
     * and Map.copyOf also reject null elements, keys and values.
     */
    public PortalStatePacket {
        pairs = List.copyOf(pairs);
        shots = List.copyOf(shots);
        held = Map.copyOf(held);
        bursts = List.copyOf(bursts);
        // These limits equal the caps in the read methods, so any snapshot that passes here also
        // passes the decoder's count checks.
        if (pairs.size() > 256 || shots.size() > 256
                || held.size() > 128 || bursts.size() > 128) {
            throw new IllegalArgumentException("Portal snapshot exceeds budget");
        }
    }

    /**
     * The shorter constructors chain through one another, filling absent sections with empty
     * collections before reaching the canonical constructor.
     */
    public PortalStatePacket(ResourceLocation dimension, List<PortalPair> pairs, List<PortalShot> shots) {
        this(dimension, pairs, shots, Map.of());
    }

    public PortalStatePacket(ResourceLocation dimension, List<PortalPair> pairs) {
        this(dimension, pairs, List.of());
    }

    public PortalStatePacket(ResourceLocation dimension, List<PortalPair> pairs, List<PortalShot> shots,
                             Map<UUID, Integer> held) {
        this(dimension, pairs, shots, held, List.of());
    }

    public PortalStatePacket(FriendlyByteBuf b) {
        // Java evaluates arguments left to right, so each read helper consumes its section in
        // turn. Changing the order here or in write desynchronises the stream.
        this(b.readResourceLocation(), readPairs(b), readShots(b), readHeld(b), readBursts(b));
    }

    public void deliver() { receiver.accept(this); }

    private static PortalFrame readFrame(FriendlyByteBuf b) {
        // A leading false means no frame and yields null. Otherwise the fields follow writeFrame's
        // order.
        return b.readBoolean() ? new PortalFrame(new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readEnum(Direction.class), b.readEnum(Direction.class), b.readDouble(), b.readDouble(),
                b.readBoolean()) : null;
    }

    private static List<PortalPair> readPairs(FriendlyByteBuf b) {
        int count = b.readVarInt();
        // readVarInt can return a negative number. Checking before new ArrayList keeps a count
        // such as 1,000,000 from preallocating a huge list, and 257 fails here as it would in the
        // constructor.
        if (count < 0 || count > 256) throw new IllegalArgumentException("Too many portals");
        var values = new ArrayList<PortalPair>(count);
        for (int k = 0; k < count; k++) {
            // Reads channel, owner, palette, blue frame, orange frame, the two opened times and
            // the two colors, mirroring the pair loop in write.
            values.add(new PortalPair(b.readUUID(), b.readUUID(), b.readEnum(PortalPalette.class), readFrame(b),
                    readFrame(b), b.readLong(), b.readLong(), b.readInt(), b.readInt()));
        }
        return values;
    }

    private static void writeFrame(FriendlyByteBuf b, PortalFrame frame) {
        // A present frame takes 1 + 24 + 1 + 1 + 16 + 1 = 44 bytes, since Direction ordinals fit
        // in one varint byte. A missing frame takes a single byte.
        b.writeBoolean(frame != null);
        if (frame == null) return;
        b.writeDouble(frame.center().x); b.writeDouble(frame.center().y); b.writeDouble(frame.center().z);
        b.writeEnum(frame.face());
        b.writeEnum(frame.up());
        b.writeDouble(frame.width());
        b.writeDouble(frame.height());
        b.writeBoolean(frame.rectangular());
    }

    public void write(FriendlyByteBuf b) {
        b.writeResourceLocation(dimension);
        b.writeVarInt(pairs.size());
        for (PortalPair pair : pairs) {
            b.writeUUID(pair.channel());
            b.writeUUID(pair.owner());
            b.writeEnum(pair.palette());
            writeFrame(b, pair.blue());
            writeFrame(b, pair.orange());
            b.writeLong(pair.blueOpened());
            b.writeLong(pair.orangeOpened());
            b.writeInt(pair.firstColor());
            b.writeInt(pair.secondColor());
        }
        b.writeVarInt(shots.size());
        for (PortalShot shot : shots) {
            b.writeUUID(shot.owner());
            b.writeUUID(shot.channel());
            b.writeEnum(shot.palette());
            b.writeEnum(shot.hand());
            b.writeBoolean(shot.orange());
            b.writeDouble(shot.start().x); b.writeDouble(shot.start().y); b.writeDouble(shot.start().z);
            b.writeDouble(shot.velocity().x); b.writeDouble(shot.velocity().y); b.writeDouble(shot.velocity().z);
            b.writeEnum(shot.up());
            b.writeLong(shot.born());
            b.writeInt(shot.firstColor());
            b.writeInt(shot.secondColor());
            b.writeDouble(shot.width());
            b.writeDouble(shot.height());
        }
        b.writeVarInt(held.size());
        // Iteration order of the copied map is unspecified. This does not matter, because the
        // reader rebuilds a map keyed by player UUID.
        held.forEach((player, entity) -> {
            b.writeUUID(player);
            b.writeVarInt(entity);
        });
        b.writeVarInt(bursts.size());
        for (PortalBurst burst : bursts) {
            b.writeUUID(burst.owner());
            b.writeEnum(burst.hand());
            b.writeLong(burst.shotBorn());
            b.writeDouble(burst.position().x);
            b.writeDouble(burst.position().y);
            b.writeDouble(burst.position().z);
            b.writeInt(burst.color());
            // born is sent as a double while shotBorn uses a long, and readBursts reads them with
            // the same types.
            b.writeDouble(burst.born());
        }
    }

    private static List<PortalBurst> readBursts(FriendlyByteBuf b) {
        int count = b.readVarInt();
        // Same negative and size guard as the other sections, capped at 128 to match the
        // constructor budget.
        if (count < 0 || count > 128) throw new IllegalArgumentException("Too many portal bursts");
        var values = new ArrayList<PortalBurst>(count);
        for (int index = 0; index < count; index++) values.add(new PortalBurst(b.readUUID(),
                b.readEnum(InteractionHand.class), b.readLong(), new Vec3(b.readDouble(), b.readDouble(),
                b.readDouble()), b.readInt(), b.readDouble()));
        return values;
    }

    private static Map<UUID, Integer> readHeld(FriendlyByteBuf b) {
        int count = b.readVarInt();
        if (count < 0 || count > 128) throw new IllegalArgumentException("Too many held objects");
        // A duplicate player UUID overwrites the earlier entry, so the decoded map can hold fewer
        // entries than the count read.
        var values = new HashMap<UUID, Integer>();
        for (int index = 0; index < count; index++) values.put(b.readUUID(), b.readVarInt());
        return values;
    }

    private static List<PortalShot> readShots(FriendlyByteBuf b) {
        int count = b.readVarInt();
        if (count < 0 || count > 256) throw new IllegalArgumentException("Too many shots");
        var values = new ArrayList<PortalShot>(count);
        // Field order is owner, channel, palette, hand, orange flag, start, velocity, up, born,
        // two colors, width and height, as write emits them. Pairs put channel before owner, but
        // shots put owner first.
        for (int index = 0; index < count; index++) values.add(new PortalShot(b.readUUID(), b.readUUID(),
                b.readEnum(PortalPalette.class), b.readEnum(InteractionHand.class), b.readBoolean(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(),
                b.readDouble()), b.readEnum(Direction.class), b.readLong(), b.readInt(), b.readInt(),
                b.readDouble(), b.readDouble()));
        return values;
    }
}
