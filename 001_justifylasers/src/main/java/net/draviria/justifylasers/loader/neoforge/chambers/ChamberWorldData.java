/*
 * Rewrites a gzip-compressed level.dat into a chamber world. decode and encode convert between
 * gzip bytes and an NBT compound. prepare uses both and edits the Data compound in between: it
 * removes player and origin fields, sets the name, game mode, commands and hardcore flags, writes
 * the spawn, and drops some pack entries.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public final class ChamberWorldData {
  private ChamberWorldData() {}

  public static CompoundTag decode(byte[] bytes) throws IOException {
    try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
      // Passes a limit of 64 MiB, which is 67,108,864 bytes.
      return GameVersion.readBoundedNbt(in, 64L * 1024L * 1024L);
    } catch (RuntimeException e) {
      // Runtime failures while reading are wrapped, so callers only have to handle IOException for
      // bad input.
      throw new IOException("Invalid world data", e);
    }
  }

  public static byte[] encode(CompoundTag nbt) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The try block closes the stream before toByteArray runs, so the gzip trailer is already
    // written to the buffer.
    try (DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
      NbtIo.writeUnnamedTagWithFallback(nbt, data);
    }
    return out.toByteArray();
  }

  public static byte[] prepare(byte[] source, ChamberManifest manifest, boolean draft)
      throws IOException {
    CompoundTag root = decode(source);
    if (!NbtCompat.contains(root, "Data", 10)) throw new IOException("level.dat has no Data compound");
    CompoundTag data = root.getCompoundOrEmpty("Data");
    data.remove("Player");
    data.remove("singleplayer_uuid");
    data.remove("ServerBrands");
    data.remove("WasModded");
    data.putString("LevelName", manifest.title());
    // A draft gets creative mode and commands; any other chamber gets adventure mode with commands
    // off.
    data.putInt("GameType", draft ? GameType.CREATIVE.getId() : GameType.ADVENTURE.getId());
    data.putBoolean("allowCommands", draft);
    data.putBoolean("hardcore", false);
    // Hardcore is cleared both at the top level and inside difficulty_settings, but only when that
    // nested compound exists.
    if (data.contains("difficulty_settings")) {
      CompoundTag difficulty = data.getCompoundOrEmpty("difficulty_settings");
      difficulty.putBoolean("hardcore", false);
      data.put("difficulty_settings", difficulty);
    }
    // Floor rather than a plain cast keeps negative coordinates in the right block: x = -0.5 gives
    // -1, while a cast gives 0.
    data.putInt("SpawnX", (int) Math.floor(manifest.spawn().x()));
    data.putInt("SpawnY", (int) Math.floor(manifest.spawn().y()));
    data.putInt("SpawnZ", (int) Math.floor(manifest.spawn().z()));
    data.putFloat("SpawnAngle", manifest.spawn().yaw());
    // The same spawn is also stored through the RespawnData codec, with pitch as well, under the
    // "spawn" key.
    data.store("spawn", LevelData.RespawnData.CODEC, LevelData.RespawnData.of(
        Level.OVERWORLD, BlockPos.containing(manifest.spawn().x(), manifest.spawn().y(), manifest.spawn().z()),
        manifest.spawn().yaw(), manifest.spawn().pitch()));
    CompoundTag packs = data.getCompoundOrEmpty("DataPacks");
    for (String key : new String[] { "Enabled", "Disabled" }) {
      ListTag old = NbtCompat.list(packs, key, 8);
      ListTag kept = new ListTag();
      for (Tag value : old) {
        // Values that are not strings read as "" and so are kept. The copies keep the new list
        // from sharing tags with the old one.
        if (!value.asString().orElse("").startsWith("file/")) kept.add(value.copy());
      }
      packs.put(key, kept);
    }
    // The packs compound is put back, so DataPacks ends up stored even if it was missing.
    data.put("DataPacks", packs);
    return encode(root);
  }
}
