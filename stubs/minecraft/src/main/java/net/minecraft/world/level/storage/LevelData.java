// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: a world's spawn, weather and settings.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {
    RespawnData getRespawnData();

    boolean isRaining();

    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        /**
         * A pos list shorter than three throws from get, and a longer one is cut to its first
         * three; the game's BlockPos codec fails the decode instead.
         */
        public static final Codec<RespawnData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::identifier)
                        .fieldOf("dimension").forGetter(RespawnData::dimension),
                Codec.INT.listOf().xmap(xyz -> new BlockPos(xyz.get(0), xyz.get(1), xyz.get(2)),
                        pos -> List.of(pos.getX(), pos.getY(), pos.getZ())).fieldOf("pos").forGetter(RespawnData::pos),
                Codec.FLOAT.fieldOf("yaw").forGetter(RespawnData::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(RespawnData::pitch)
        ).apply(instance, RespawnData::new));

        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos.immutable(), yaw, pitch);
        }
    }
}
