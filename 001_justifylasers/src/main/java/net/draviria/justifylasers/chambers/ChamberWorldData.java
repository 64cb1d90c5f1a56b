/*
 * Rewrites a gzip-compressed level.dat image for a chamber world. decode gunzips the bytes and
 * reads one NBT compound. prepare edits that compound's Data entry: it drops the player and origin
 * entries, then sets the name, game mode, commands, hardcore flag and spawn from the manifest, and
 * filters the datapack lists. encode gzips the edited root back into a new byte array.
 */
package net.draviria.justifylasers.chambers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public final class ChamberWorldData {
    private ChamberWorldData() {}

    public static CompoundTag decode(byte[] source) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(source)))) {
            // The bound is computed as a long: 64 × 1024 × 1024 = 67,108,864.
            return GameVersion.readBoundedNbt(in, 64L * 1024 * 1024);
        } catch (RuntimeException e) {
            // Runtime failures while reading malformed NBT are wrapped, so callers only have to
            // handle IOException.
            throw new IOException("Invalid world data", e);
        }
    }

    public static byte[] encode(CompoundTag root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // toByteArray runs only after try-with-resources has closed the gzip stream. Closing
        // writes the gzip trailer, so reading the bytes inside the block would give a truncated
        // archive.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            NbtIo.writeUnnamedTagWithFallback(root, out);
        }
        return bytes.toByteArray();
    }

    public static byte[] prepare(byte[] source, ChamberManifest manifest, boolean draft) throws IOException {
        CompoundTag root = decode(source);
        // Without a Data compound there is nothing to edit, so the input is rejected rather than
        // passed back unchanged.
        if (!NbtCompat.contains(root, "Data", Tag.TAG_COMPOUND)) {
            throw new IOException("level.dat has no Data compound");
        }
        CompoundTag data = root.getCompoundOrEmpty("Data");
        data.remove("Player");
        data.remove("singleplayer_uuid");
        data.remove("ServerBrands");
        data.remove("WasModded");
        data.putString("LevelName", manifest.title());
        // In Minecraft's numbering, draft worlds become creative (1) with commands on, and other
        // worlds become adventure (2) with commands off.
        data.putInt("GameType", draft ? 1 : 2);
        data.putBoolean("allowCommands", draft);
        data.putBoolean("hardcore", false);
        // The hardcore flag is also cleared inside difficulty_settings when that compound exists.
        // The edited compound is then stored back.
        if (data.contains("difficulty_settings")) {
            CompoundTag difficulty = data.getCompoundOrEmpty("difficulty_settings");
            difficulty.putBoolean("hardcore", false);
            data.put("difficulty_settings", difficulty);
        }
        // The value is floored before the cast so negative coordinates round down. For -0.5 this
        // gives -1, whereas a bare cast would give 0.
        data.putInt("SpawnX", (int) Math.floor(manifest.spawn().x()));
        data.putInt("SpawnY", (int) Math.floor(manifest.spawn().y()));
        data.putInt("SpawnZ", (int) Math.floor(manifest.spawn().z()));
        data.putFloat("SpawnAngle", manifest.spawn().yaw());
        // The spawn is also written through the RespawnData codec. BlockPos.containing floors the
        // coordinates the same way, and this entry keeps the pitch as well.
        data.store("spawn", LevelData.RespawnData.CODEC, LevelData.RespawnData.of(
                Level.OVERWORLD,
                BlockPos.containing(manifest.spawn().x(), manifest.spawn().y(), manifest.spawn().z()),
                manifest.spawn().yaw(),
                manifest.spawn().pitch()));
        CompoundTag packs = data.getCompoundOrEmpty("DataPacks");
        // Both lists are rebuilt from copies. Entries starting with "file/" are dropped, and
        // non-string tags read as "" and are kept. For example, ["vanilla", "file/extra.zip"]
        // becomes ["vanilla"].
        for (String key : new String[] {"Enabled", "Disabled"}) {
            ListTag old = NbtCompat.list(packs, key, Tag.TAG_STRING);
            ListTag kept = new ListTag();
            for (Tag value : old) {
                // Drop packs that come from the save's own datapacks folder.
                if (!value.asString().orElse("").startsWith("file/")) {
                    kept.add(value.copy());
                }
            }
            packs.put(key, kept);
        }
        // The DataPacks compound is written back, so the filtered lists are stored even when the
        // compound was newly created.
        data.put("DataPacks", packs);
        return encode(root);
    }
}
