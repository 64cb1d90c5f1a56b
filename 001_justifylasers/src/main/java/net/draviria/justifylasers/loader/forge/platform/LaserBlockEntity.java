/*
 * Base block entity that routes disk saving, disk loading and the client sync tag through two
 * subclass hooks, wrapping each call's registry provider in a fresh InventoryNbt. Saving and
 * loading both let the superclass handle the tag first and only then call writeLaserNbt or
 * readLaserNbt on that same tag.
 */
package net.draviria.justifylasers.loader.forge.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LaserBlockEntity extends BlockEntity {
    protected LaserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory);
    protected abstract void readLaserNbt(CompoundTag nbt, InventoryNbt inventory);

    /**
     * The sync tag is the full saved tag without metadata; subclasses may strip or change it here
     * before it goes to clients, and by default it passes unchanged.
     */
    protected CompoundTag clientNbt(CompoundTag nbt) { return nbt; }

    @Override protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) { super.saveAdditional(nbt, registries); writeLaserNbt(nbt, new InventoryNbt(registries)); }
    @Override public void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) { super.loadAdditional(nbt, registries); readLaserNbt(nbt, new InventoryNbt(registries)); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return clientNbt(saveWithoutMetadata(registries)); }
}
