// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The block data of a chunk the server sends. */
public class ClientboundLevelChunkPacketData {
    /** Receives each block entity the data holds: its position, type and saved data. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
