/*
 * Carries a batch of gel state for one dimension: painted faces grouped under chunk keys, entries
 * keyed by entity id and UUID with a kind, splashes, optional portal settings and a physics status
 * byte. The compact constructor copies and size-caps every list, so locally built and decoded
 * packets obey the same limits. The buffer constructor and write must walk the fields in the same
 * order. deliver hands the packet to the shared static receiver, which does nothing until other
 * code replaces it.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;
import net.draviria.justifylasers.loader.neoforge.gel.GelFace;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.GelPaint;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public record GelPacket(
        Identifier dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats,
        List<Splash> splashes, int[] settings, int physicsStatus) {
    public GelPacket(Identifier dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes, int[] settings) {
        this(dimension, chunks, coats, replaceCoats, splashes, settings, 0);
    }

    /**
     * An empty settings array means no settings are carried, and the compact constructor then
     * skips the PortalConfig call.
     */
    public GelPacket(Identifier dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes) {
        this(dimension, chunks, coats, replaceCoats, splashes, new int[0]);
    }

    public record Chunk(long key, List<GelPaint.Coating> faces) {
        /**
         * Caps faces at 16 * 16 * 8 = 2048, the same bound readChunks applies, so a directly built
         * chunk never exceeds what the decoder accepts.
         */
        public Chunk { faces = List.copyOf(faces); if (faces.size() > 16 * 16 * 8) throw new IllegalArgumentException("Gel chunk too large"); }
    }
    public record Coat(int entity, UUID uuid, int kind) {}
    public record Splash(Vec3 point, Vec3 normal, int kind, float radius, int seed) {}

    public static final Identifier ID = JustifyLasers.id("gels");
    /**
     * Starts as a no-op, so packets delivered before it is replaced are dropped silently.
     */
    public static Consumer<GelPacket> receiver = p -> {};

    public GelPacket {
        chunks = List.copyOf(chunks);
        coats = List.copyOf(coats);
        splashes = List.copyOf(splashes);
        // The array is cloned here and again in the settings accessor, so callers can't change a
        // packet's settings after construction.
        settings = settings.clone();
        if (chunks.size() > 4 || coats.size() > 512 || splashes.size() > 128) throw new IllegalArgumentException("Gel packet too large");
        // The returned value is discarded, so this call affects construction only through what
        // fromValues throws or does itself.
        if (settings.length != 0) PortalConfig.fromValues(settings);
    }

    /**
     * Java evaluates arguments left to right, so the buffer is consumed in parameter order,
     * matching write. Settings may hold at most one value per PortalConfig option.
     */
    public GelPacket(FriendlyByteBuf b) {
        this(b.readIdentifier(), readChunks(b), readCoats(b), b.readBoolean(), readSplashes(b),
                b.readVarIntArray(PortalConfig.Option.values().length), b.readUnsignedByte());
    }

    public void deliver() { receiver.accept(this); }
    public int[] settings() { return settings.clone(); }

    /**
     * Records compare arrays by reference, so equals and hashCode are written out to compare
     * settings by content.
     */
    @Override public boolean equals(Object other) {
        return this == other || other instanceof GelPacket p && (dimension.equals(p.dimension) && chunks.equals(p.chunks)
                && coats.equals(p.coats) && replaceCoats == p.replaceCoats && physicsStatus == p.physicsStatus
                && splashes.equals(p.splashes) && Arrays.equals(settings, p.settings));
    }
    @Override public int hashCode() {
        return 31 * Objects.hash(dimension, chunks, coats, replaceCoats, splashes, physicsStatus) + Arrays.hashCode(settings);
    }

    /**
     * Rejects a negative or over-limit count before any loop uses it, so a corrupt length fails at
     * once.
     */
    private static int count(FriendlyByteBuf b, int max) {
        int n = b.readVarInt();
        if (n < 0 || n > max) throw new IllegalArgumentException("Invalid gel count");
        return n;
    }
    private static List<Chunk> readChunks(FriendlyByteBuf b) {
        List<Chunk> result = new ArrayList<>();
        int n = count(b, 4);
        for (int i = 0; i < n; i++) {
            // Each chunk is read as its key and a face count capped at 2048. Each face follows as
            // its GelFace encoding, a block state id and three longs for blue, orange and white.
            long key = b.readLong(); List<GelPaint.Coating> faces = new ArrayList<>(); int m = count(b, 16 * 16 * 8);
            for (int j = 0; j < m; j++) {
                GelFace face = GelFace.read(b);
                faces.add(new GelPaint.Coating(face, Block.stateById(b.readVarInt()), b.readLong(), b.readLong(), b.readLong()));
            }
            result.add(new Chunk(key, faces));
        }
        return result;
    }
    private static List<Coat> readCoats(FriendlyByteBuf b) {
        List<Coat> out = new ArrayList<>(); int n = count(b, 512); for (int i = 0; i < n; i++) out.add(new Coat(b.readVarInt(), b.readUUID(), b.readUnsignedByte())); return out;
    }
    private static Vec3 vector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    private static void vector(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static List<Splash> readSplashes(FriendlyByteBuf b) {
        List<Splash> out = new ArrayList<>();
        for (int n = count(b, 128), i = 0; i < n; i++) {
            Vec3 p = vector(b), normal = vector(b); int kind = b.readUnsignedByte(); float r = b.readFloat(); int seed = b.readInt();
            // Points and normals must be finite, checked through lengthSqr, which is not finite if
            // any component is not. The radius must lie in 0 to 4 and kind must index GelKind.
            if (!Double.isFinite(p.lengthSqr()) || !Double.isFinite(normal.lengthSqr()) || !Float.isFinite(r) || r < 0 || r > 4 || kind >= GelKind.values().length)
                throw new IllegalArgumentException("Invalid splash");
            out.add(new Splash(p, normal, kind, r, seed));
        }
        return out;
    }

    /**
     * Keep this order in step with the buffer constructor. Kinds and physicsStatus are written as
     * single bytes, and physicsStatus is read back unsigned.
     */
    public void write(FriendlyByteBuf b) {
        b.writeIdentifier(dimension); b.writeVarInt(chunks.size());
        for (Chunk chunk : chunks) {
            b.writeLong(chunk.key); b.writeVarInt(chunk.faces.size());
            for (GelPaint.Coating c : chunk.faces) { c.face().write(b); b.writeVarInt(Block.getId(c.support())); b.writeLong(c.blue()); b.writeLong(c.orange()); b.writeLong(c.white()); }
        }
        b.writeVarInt(coats.size());
        for (Coat c : coats) { b.writeVarInt(c.entity); b.writeUUID(c.uuid); b.writeByte(c.kind); }
        b.writeBoolean(replaceCoats); b.writeVarInt(splashes.size());
        for (Splash s : splashes) { vector(b, s.point); vector(b, s.normal); b.writeByte(s.kind); b.writeFloat(s.radius); b.writeInt(s.seed); }
        b.writeVarIntArray(settings); b.writeByte(physicsStatus);
    }
}
