/*
 * Bundles gel updates for one dimension: painted block faces grouped by chunk, gel coats on
 * entities, splash effects, an optional settings array and a physics status byte. The canonical
 * constructor copies every list and the settings array and enforces size caps. The buffer
 * constructor reads fields in the same order write emits them, so the two must change together.
 * Decoded packets reach the static receiver through deliver, which does nothing until a handler is
 * assigned.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.gel.GelFace;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelPaint;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public record GelPacket(ResourceLocation dimension, List<GelPacket.Chunk> chunks, List<GelPacket.Coat> coats, boolean replaceCoats,
      List<GelPacket.Splash> splashes, int[] settings, int physicsStatus) {
   /**
    * Faces are copied into an immutable list, and more than 2048 per chunk is rejected, the same
    * cap readChunks applies when decoding.
    */
   public record Chunk(long key, List<GelPaint.Coating> faces) {
      public Chunk {
         faces = List.copyOf(faces);
         if(faces.size() > 2048) throw new IllegalArgumentException("Gel chunk too large");
      }
   }
   /**
    * Omits the physics status, which defaults to 0.
    */
   public GelPacket(ResourceLocation dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes, int[] settings) {
      this(dimension, chunks, coats, replaceCoats, splashes, settings, 0);
   }
   /**
    * Omits settings too; an empty array also skips the PortalConfig call in the canonical
    * constructor.
    */
   public GelPacket(ResourceLocation dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes) {
      this(dimension, chunks, coats, replaceCoats, splashes, new int[0]);
   }
   public record Coat(int entity, UUID uuid, int kind) { }
   public record Splash(Vec3 point, Vec3 normal, int kind, float radius, int seed) { }
   public static final ResourceLocation ID = JustifyLasers.id("gels");
   /**
    * Static hook that deliver forwards to; the default is a no-op, so packets are dropped until
    * something replaces it.
    */
   public static Consumer<GelPacket> receiver = p -> { };

   public GelPacket(ResourceLocation dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes, int[] settings, int physicsStatus) {
      // Copying here keeps later changes to the caller's lists or array from altering the packet.
      chunks = List.copyOf(chunks); coats = List.copyOf(coats); splashes = List.copyOf(splashes); settings = settings.clone();
      // These caps match the counts readChunks, readCoats and readSplashes accept: at most 4
      // chunks, 512 coats and 128 splashes.
      if(chunks.size() > 4 || coats.size() > 512 || splashes.size() > 128) throw new IllegalArgumentException("Gel packet too large");
      // Non-empty settings are passed to PortalConfig.fromValues and the result is discarded; an
      // empty array skips the call.
      if(settings.length != 0) PortalConfig.fromValues(settings);
      this.dimension = dimension; this.chunks = chunks; this.coats = coats;
      this.replaceCoats = replaceCoats; this.splashes = splashes; this.settings = settings;
      this.physicsStatus = physicsStatus;
   }
   public GelPacket(FriendlyByteBuf b) {
      // Java evaluates these arguments left to right, giving the wire order dimension, chunks,
      // coats, replace flag, splashes, settings (at most one value per PortalConfig option), then
      // an unsigned physics byte in 0..255.
      this(b.readResourceLocation(), readChunks(b), readCoats(b), b.readBoolean(), readSplashes(b), b.readVarIntArray(PortalConfig.Option.values().length), b.readUnsignedByte());
   }
   public void deliver() { receiver.accept(this); }
   /**
    * Returns a clone so callers cannot change the array held by the packet.
    */
   public int[] settings() { return settings.clone(); }
   /**
    * Overridden because generated record equality would compare the settings array by reference;
    * here it is compared element by element.
    */
   @Override public boolean equals(Object other) {
      return this == other || other instanceof GelPacket p && (dimension.equals(p.dimension) && chunks.equals(p.chunks)
            && coats.equals(p.coats) && replaceCoats == p.replaceCoats && physicsStatus == p.physicsStatus
            && splashes.equals(p.splashes) && Arrays.equals(settings, p.settings));
   }
   @Override public int hashCode() {
      // Hashes the array by content to stay consistent with equals.
      return 31 * Objects.hash(dimension, chunks, coats, replaceCoats, splashes, physicsStatus) + Arrays.hashCode(settings);
   }
   private static int count(FriendlyByteBuf b, int max) {
      // Rejects counts below zero or above max before any list is filled.
      int n = b.readVarInt(); if(n < 0 || n > max) throw new IllegalArgumentException("Invalid gel count"); return n;
   }
   private static List<Chunk> readChunks(FriendlyByteBuf b) {
      ArrayList<Chunk> result = new ArrayList<>(); int n = count(b, 4);
      for(int i = 0; i < n; i++) { long key = b.readLong(); ArrayList<GelPaint.Coating> faces = new ArrayList<>();
         // Each face is its GelFace data, the support block state id, then three longs for blue,
         // orange and white, in the order write uses.
         int m = count(b, 2048); for(int j = 0; j < m; j++) { GelFace face = GelFace.read(b);
            faces.add(new GelPaint.Coating(face, Block.stateById(b.readVarInt()), b.readLong(), b.readLong(), b.readLong())); }
         result.add(new Chunk(key, faces)); }
      return result;
   }
   private static List<Coat> readCoats(FriendlyByteBuf b) {
      ArrayList<Coat> out = new ArrayList<>(); int n = count(b, 512);
      // Kind is read as an unsigned byte, so it falls in 0..255.
      for(int i = 0; i < n; i++) out.add(new Coat(b.readVarInt(), b.readUUID(), b.readUnsignedByte()));
      return out;
   }
   private static Vec3 vector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
   private static void vector(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
   private static List<Splash> readSplashes(FriendlyByteBuf b) {
      ArrayList<Splash> out = new ArrayList<>(); int n = count(b, 128);
      for(int i = 0; i < n; i++) { Vec3 p = vector(b), normal = vector(b); int kind = b.readUnsignedByte();
         float r = b.readFloat(); int seed = b.readInt();
         // Checking the squared length catches NaN, infinite components and overflow: a component
         // of 1e200 squares to infinity and is rejected. Radius must lie in 0..4 and kind must
         // index GelKind.
         if(!Double.isFinite(p.lengthSqr()) || !Double.isFinite(normal.lengthSqr()) || !Float.isFinite(r)
               || r < 0 || r > 4 || kind >= GelKind.values().length) throw new IllegalArgumentException("Invalid splash");
         out.add(new Splash(p, normal, kind, r, seed)); }
      return out;
   }
   public void write(FriendlyByteBuf b) {
      b.writeResourceLocation(dimension); b.writeVarInt(chunks.size());
      for(Chunk chunk : chunks) { b.writeLong(chunk.key); b.writeVarInt(chunk.faces.size());
         for(GelPaint.Coating c : chunk.faces) { c.face().write(b); b.writeVarInt(Block.getId(c.support()));
            b.writeLong(c.blue()); b.writeLong(c.orange()); b.writeLong(c.white()); } }
      // Kind goes out through writeByte, so only its low eight bits travel.
      b.writeVarInt(coats.size()); for(Coat c : coats) { b.writeVarInt(c.entity); b.writeUUID(c.uuid); b.writeByte(c.kind); }
      b.writeBoolean(replaceCoats); b.writeVarInt(splashes.size());
      for(Splash s : splashes) { vector(b, s.point); vector(b, s.normal); b.writeByte(s.kind); b.writeFloat(s.radius); b.writeInt(s.seed); }
      // Physics status is also written as one byte and read back unsigned.
      b.writeVarIntArray(settings); b.writeByte(physicsStatus);
   }
}
