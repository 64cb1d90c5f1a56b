// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded chunk holding block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level, biome);
        this.level = level;
    }

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, null);
    }

    /** Takes over a generated chunk's sections. */
    public LevelChunk(Level level, ProtoChunk proto) {
        super(proto.getPos(), level, null);
        this.level = level;
        System.arraycopy(proto.getSections(), 0, this.sections, 0, this.sections.length);
    }

    /**
     * Loads the chunk data a server sent: the sections' block states, then each block entity it lists, made for its
     * block here and loading the data sent with it.
     */
    public void replaceWithPacketData(FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityOutput) {
        // The heightmaps argument is ignored here. Minecraft's chunk stores each heightmap the
        // packet carries.
        clearAllBlockEntities();
        for (LevelChunkSection section : sections) section.read(buffer);
        blockEntityOutput.accept((pos, type, tag) -> {
            BlockEntity blockEntity = getBlockEntity(pos);
            BlockState state = getBlockState(pos);
            if (blockEntity == null && state.getBlock() instanceof EntityBlock block) {
                blockEntity = block.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            }
            if (blockEntity != null && tag != null && blockEntity.getType() == type) {
                blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            }
        });
    }

    public void clearAllBlockEntities() {
        for (BlockEntity blockEntity : blockEntities.values()) blockEntity.setRemoved();
        blockEntities.clear();
    }

    public Level getLevel() {
        return level;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // Unlike Minecraft, this stub does not check that the entity's type is valid for the
        // state, and does not copy the state into the entity.
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    /**
     * Stores the state, then (when the block changed) lets the old block entity go, runs the new
     * state's onPlace and creates its block entity. Answers the previous state, or null when
     * nothing changed.
     */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // No heightmap is updated here. Minecraft's chunk updates its heightmaps on every state
        // change.
        BlockState old = super.setBlockState(pos, state, flags);
        if (old == null) return null;
        Block block = state.getBlock();
        boolean changedBlock = !old.is(block);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (changedBlock && old.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null && !level.isClientSide() && !moved) blockEntity.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
        }
        if (getBlockState(pos) != state) return null;
        if (!level.isClientSide()) state.onPlace(level, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = getBlockEntity(pos);
            if (blockEntity != null && blockEntity.getType().isValid(state)) {
                blockEntity.setBlockState(state);
            } else {
                blockEntity = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            }
        }
        return old;
    }
}
