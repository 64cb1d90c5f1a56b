package net.draviria.justifylasers.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Base block entity that lets subclasses save and load through a plain
 * {@link CompoundTag}, which is stored inline in the value output.
 */
public abstract class LaserBlockEntity extends BlockEntity {
    protected LaserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType<? extends BlockEntity>) type, pos, state);
    }

    /** Entity-specific fields. */
    protected abstract void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory);

    protected abstract void readLaserNbt(CompoundTag nbt, InventoryNbt inventory);

    /** Hook to trim the tag sent to clients; unchanged by default. */
    protected CompoundTag clientNbt(CompoundTag nbt) {
        return nbt;
    }

    /** Hook run before the block is removed; does nothing by default. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag nbt = new CompoundTag();
        writeLaserNbt(nbt, new InventoryNbt(output));
        output.store(NbtCompat.MAP_CODEC, nbt);
    }

    @Override
    public void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // When no fields are found, subclasses still get an empty, non-null tag.
        readLaserNbt(input.read(NbtCompat.MAP_CODEC).orElseGet(CompoundTag::new),
                new InventoryNbt(input.lookup()));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full save without metadata, filtered by clientNbt.
        return clientNbt(saveWithoutMetadata(registries));
    }
}
