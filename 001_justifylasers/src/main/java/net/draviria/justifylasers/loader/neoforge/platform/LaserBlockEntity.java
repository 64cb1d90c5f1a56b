package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A block entity that persists its laser data as a single {@link CompoundTag} through the
 * {@link #writeLaserNbt}/{@link #readLaserNbt} contract.
 */
public abstract class LaserBlockEntity extends BlockEntity {
    protected LaserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Persists the laser data into {@code nbt}. */
    protected abstract void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory);

    /** Restores the laser data from {@code nbt}. */
    protected abstract void readLaserNbt(CompoundTag nbt, InventoryNbt inventory);

    /**
     * Trims the client-sync snapshot down to the fields the client needs. The default keeps every
     * saved field.
     */
    protected CompoundTag clientNbt(CompoundTag nbt) {
        return nbt;
    }

    /** Teardown run just before this block entity is removed. Default: no-op. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag nbt = new CompoundTag();
        // Items go straight into output rather than into nbt, so they sit next to the laser keys
        // at the same level.
        writeLaserNbt(nbt, new InventoryNbt(output));
        // The map codec spreads the compound's keys directly into output, not under one field.
        output.store(NbtCompat.MAP_CODEC, nbt);
    }

    @Override
    public void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing or unreadable map yields an empty compound, so readLaserNbt always runs.
        CompoundTag nbt = input.read(NbtCompat.MAP_CODEC).orElseGet(CompoundTag::new);
        // The map codec reads the whole output map, so item lists written directly to output on
        // save appear in nbt here.
        readLaserNbt(nbt, new InventoryNbt(input.lookup()));
    }

    /** Sends the client-sync snapshot trimmed by {@link #clientNbt}, not the full server save. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveWithoutMetadata runs saveAdditional, so clientNbt receives the full save before
        // trimming.
        return clientNbt(saveWithoutMetadata(registries));
    }
}
