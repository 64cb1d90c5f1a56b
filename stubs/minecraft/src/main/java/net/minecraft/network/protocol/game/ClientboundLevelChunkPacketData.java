// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only the members the program calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The block data of a chunk the server sends, taken when the packet is made: every section's block states, and each
 * block entity's position, type and update tag. The stand-in's client computes heights from the blocks, so no
 * heightmaps are sent.
 */
public class ClientboundLevelChunkPacketData {
    private final byte[] buffer;
    private final List<BlockEntityInfo> blockEntities = new ArrayList<>();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        for (LevelChunkSection section : chunk.getSections()) section.write(out);
        buffer = new byte[out.readableBytes()];
        out.readBytes(buffer);
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            CompoundTag tag = blockEntity.getUpdateTag(chunk.getLevel().registryAccess());
            blockEntities.add(new BlockEntityInfo(blockEntity.getBlockPos(), blockEntity.getType(), tag.isEmpty() ? null : tag));
        }
    }

    /** The sections' data, to be read from the start. */
    public FriendlyByteBuf getReadBuffer() {
        return new FriendlyByteBuf().writeBytes(buffer);
    }

    public Map<Heightmap.Types, long[]> getHeightmaps() {
        return Map.of();
    }

    /** Hands each block entity of the chunk to the output the client gives. */
    public Consumer<BlockEntityTagOutput> getBlockEntitiesTagsConsumer(int chunkX, int chunkZ) {
        return output -> blockEntities.forEach(info -> output.accept(info.pos(), info.type(), info.tag()));
    }

    private record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    /** Receives each block entity the data holds: its position, type and saved data (null when it sent none). */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
