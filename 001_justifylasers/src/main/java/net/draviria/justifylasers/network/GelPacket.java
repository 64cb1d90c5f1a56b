/*
 * Serializes a batch of gel state for one dimension: painted faces grouped into at most four
 * chunks, gel coats on entities, splash effects, optional portal config values and a status byte.
 * The buffer constructor reads fields in the same order write emits them. Every list count is
 * checked against a cap before reading, and the compact constructor enforces the same caps on
 * packets built in code. A packet reaches game code through deliver, which passes it to the static
 * receiver hook.
 */
package net.draviria.justifylasers.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.gel.GelFace;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelPaint;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public record GelPacket(Identifier dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes, int[] settings, int physicsStatus) {
	/**
	 * Copying makes the face list immutable. The cap of 16 * 16 * 8 = 2048 matches the per-chunk
	 * count readChunks accepts, so any chunk that decodes also constructs.
	 */
	public record Chunk(long key, List<GelPaint.Coating> faces) {
		public Chunk {
			faces = List.copyOf(faces);
			if (faces.size() > 16 * 16 * 8) {
				throw new IllegalArgumentException("Gel chunk too large");
			}
		}
	}
	/**
	 * kind is written as one byte and read back unsigned, so only values 0 to 255 survive a round
	 * trip.
	 */
	public record Coat(int entity, UUID uuid, int kind) {}
	public record Splash(Vec3 point, Vec3 normal, int kind, float radius, int seed) {}

	public static final Identifier ID = JustifyLasers.id("gels");

	/**
	 * Defaults physicsStatus to 0. The shorter form below also passes an empty settings array,
	 * which skips the config check.
	 */
	public GelPacket(Identifier dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes, int[] settings) {
		this(dimension, chunks, coats, replaceCoats, splashes, settings, 0);
	}

	public GelPacket(Identifier dimension, List<Chunk> chunks, List<Coat> coats, boolean replaceCoats, List<Splash> splashes) {
		this(dimension, chunks, coats, replaceCoats, splashes, new int[0]);
	}

	/**
	 * Copies every list and clones settings so later changes to the caller's collections cannot
	 * alter the packet. The caps of 4 chunks, 512 coats and 128 splashes match the counts the
	 * readers accept.
	 */
	public GelPacket {
		chunks = List.copyOf(chunks);
		coats = List.copyOf(coats);
		splashes = List.copyOf(splashes);
		settings = settings.clone();
		if (chunks.size() > 4 || coats.size() > 512 || splashes.size() > 128) {
			throw new IllegalArgumentException("Gel packet too large");
		}
		// The config returned by PortalConfig.fromValues is discarded; non-empty settings are only
		// run through it here, and an empty array skips the call.
		if (settings.length != 0) PortalConfig.fromValues(settings);
	}

	/**
	 * deliver feeds this hook. It starts as a no-op, so packets delivered before anything assigns
	 * it are dropped.
	 */
	public static Consumer<GelPacket> receiver = p -> {};

	public GelPacket(FriendlyByteBuf buffer) {
		// Java evaluates these arguments left to right, which fixes the read order to match write.
		// settings may hold at most one value per PortalConfig option.
		this(buffer.readIdentifier(), readChunks(buffer), readCoats(buffer), buffer.readBoolean(), readSplashes(buffer),
		buffer.readVarIntArray(PortalConfig.Option.values().length), buffer.readUnsignedByte());
	}

	public void deliver() {
		receiver.accept(this);
	}

	/**
	 * Returns a copy so callers cannot change the array held by the packet.
	 */
	public int[] settings() {
		return settings.clone();
	}

	/**
	 * The generated record equality would compare the settings arrays by reference; here and in
	 * hashCode they are compared by content.
	 */
	@Override
	public boolean equals(Object other) {
		return this == other || (other instanceof GelPacket p &&
			dimension.equals(p.dimension) && chunks.equals(p.chunks) && coats.equals(p.coats) &&
			replaceCoats == p.replaceCoats && physicsStatus == p.physicsStatus && splashes.equals(p.splashes) &&
			Arrays.equals(settings, p.settings));
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hash(dimension, chunks, coats, replaceCoats, splashes, physicsStatus) + Arrays.hashCode(settings);
	}

	/**
	 * Reads a VarInt length and rejects negative values or values above max before any loop uses
	 * it.
	 */
	private static int count(FriendlyByteBuf buffer, int max) {
		int result = buffer.readVarInt();
		if (result < 0 || result > max) {
			throw new IllegalArgumentException("Invalid gel count");
		}
		return result;
	}

	private static List<Chunk> readChunks(FriendlyByteBuf buffer) {
		List<Chunk> result = new ArrayList<>();
		for (int i = 0, size = count(buffer, 4); i < size; i++) {
			long key = buffer.readLong();
			List<GelPaint.Coating> faces = new ArrayList<>();
			// Each coating is a GelFace followed by a block state id and three longs, the same
			// layout write emits.
			for (int j = 0, count = count(buffer, 2048); j < count; j++) {
				var face = GelFace.read(buffer);
				faces.add(new GelPaint.Coating(face, Block.stateById(buffer.readVarInt()), buffer.readLong(), buffer.readLong(), buffer.readLong()));
			}
			result.add(new Chunk(key, faces));
		}
		return result;
	}

	private static List<Coat> readCoats(FriendlyByteBuf buffer) {
		var result = new ArrayList<Coat>();
		for (int i = 0, size = count(buffer, 512); i < size; i++) {
			result.add(new Coat(buffer.readVarInt(), buffer.readUUID(), buffer.readUnsignedByte()));
		}
		return result;
	}

	private static Vec3 vector(FriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static void vector(FriendlyByteBuf buffer, Vec3 vector) {
		buffer.writeDouble(vector.x);
		buffer.writeDouble(vector.y);
		buffer.writeDouble(vector.z);
	}

	private static List<Splash> readSplashes(FriendlyByteBuf buffer) {
		var result = new ArrayList<Splash>();
		for (int i = 0, size = count(buffer, 128); i < size; i++) {
			var point = vector(buffer);
			var normal = vector(buffer);
			int kind = buffer.readUnsignedByte();
			float radius = buffer.readFloat();
			int seed = buffer.readInt();
			// Rejects non-finite vectors, radii outside 0 to 4 and kinds past the GelKind entries;
			// for example, a radius of 4.5 or a NaN normal throws here.
			if (!Double.isFinite(point.lengthSqr()) || !Double.isFinite(normal.lengthSqr()) || !Float.isFinite(radius) || radius < 0 || radius > 4 || kind >= GelKind.values().length) {
				throw new IllegalArgumentException("Invalid splash");
			}
			result.add(new Splash(point, normal, kind, radius, seed));
		}
		return result;
	}

	/**
	 * Field order here must stay identical to the reads in the buffer constructor.
	 */
	public void write(FriendlyByteBuf buffer) {
		buffer.writeIdentifier(dimension);
		buffer.writeVarInt(chunks.size());
		for (var chunk : chunks) {
			buffer.writeLong(chunk.key);
			buffer.writeVarInt(chunk.faces.size());
			for (var face : chunk.faces) {
				face.face().write(buffer);
				buffer.writeVarInt(Block.getId(face.support()));
				buffer.writeLong(face.blue());
				buffer.writeLong(face.orange());
				buffer.writeLong(face.white());
			}
		}
		buffer.writeVarInt(coats.size());
		for (var coat : coats) {
			buffer.writeVarInt(coat.entity);
			buffer.writeUUID(coat.uuid);
			buffer.writeByte(coat.kind);
		}
		buffer.writeBoolean(replaceCoats);
		buffer.writeVarInt(splashes.size());
		for (var splash : splashes) {
			vector(buffer, splash.point);
			vector(buffer, splash.normal);
			buffer.writeByte(splash.kind);
			buffer.writeFloat(splash.radius);
			buffer.writeInt(splash.seed);
		}
		buffer.writeVarIntArray(settings);
		buffer.writeByte(physicsStatus);
	}
}
