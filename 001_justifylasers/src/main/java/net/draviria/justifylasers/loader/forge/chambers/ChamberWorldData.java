/*
 * Decodes a gzip-compressed NBT level.dat into a CompoundTag, rewrites its Data compound for one
 * chamber deployment, and encodes it again. prepare is the entry point: it decodes, edits Data in
 * place, then encodes. decode caps the read at 64 MiB and turns runtime parse failures into
 * IOException, so callers handle a single exception type for bad input.
 */
package net.draviria.justifylasers.loader.forge.chambers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Operations on vanilla level.dat bytes. */
public final class ChamberWorldData {
	private ChamberWorldData() {}

	public static CompoundTag decode(byte[] bytes) throws IOException {
		try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
			// The limit passed is 64 * 1024 * 1024 = 67,108,864 bytes; any RuntimeException from
			// malformed data is rethrown below as IOException.
			return GameVersion.readBoundedNbt(in, 64L * 1024L * 1024L);
		} catch (RuntimeException e) { throw new IOException("Invalid world data", e); }
	}
	public static byte[] encode(CompoundTag root) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the DataOutputStream here finishes the gzip stream before toByteArray is read;
		// reading the bytes earlier would yield truncated output.
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) { NbtIo.writeUnnamedTagWithFallback(root, out); }
		return bytes.toByteArray();
	}

	/**
	 * Rewrites the level.dat template for one deployment: forced game mode and
	 * commands, fixed spawn, stale player data and pack overrides discarded.
	 */
	public static byte[] prepare(byte[] source, ChamberManifest manifest, boolean edit) throws IOException {
		CompoundTag root = decode(source);
		if (!root.contains("Data", Tag.TAG_COMPOUND)) throw new IOException("level.dat has no Data compound");
		CompoundTag data = root.getCompound("Data");
		data.remove("Player");
		data.remove("ServerBrands");
		data.remove("WasModded");
		data.putString("LevelName", manifest.title());
		// Edit deployments get game type 1 (creative) with commands on; all others get 2
		// (adventure) with commands off.
		data.putInt("GameType", edit ? 1 : 2);
		data.putBoolean("allowCommands", edit);
		data.putBoolean("hardcore", false);
		// Floor before the cast so negative coordinates land in the containing block: -0.5 becomes
		// -1, where a plain cast would give 0.
		data.putInt("SpawnX", (int) Math.floor(manifest.spawn().x()));
		data.putInt("SpawnY", (int) Math.floor(manifest.spawn().y()));
		data.putInt("SpawnZ", (int) Math.floor(manifest.spawn().z()));
		data.putFloat("SpawnAngle", manifest.spawn().yaw());
		// A missing DataPacks yields a fresh empty compound that is not attached to data, which is
		// why it is put back after filtering.
		CompoundTag packs = data.getCompound("DataPacks");
		for (String list : new String[] {"Enabled", "Disabled"}) {
			ListTag old = packs.getList(list, Tag.TAG_STRING);
			ListTag kept = new ListTag();
			// Entries whose name starts with "file/" are dropped; every other entry is copied into
			// the replacement list.
			for (Tag entry : old) if (!entry.getAsString().startsWith("file/")) kept.add(entry.copy());
			packs.put(list, kept);
		}
		data.put("DataPacks", packs);
		return encode(root);
	}
}
