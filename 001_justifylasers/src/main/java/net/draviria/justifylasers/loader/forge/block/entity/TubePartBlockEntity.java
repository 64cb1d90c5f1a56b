/*
 * Tracks which vacuum tube blocks claim this block as part of themselves, holding up to eight
 * owner positions in insertion order. Owners are added and removed by callers, and each real
 * change is saved and pushed to clients. The first loaded, non-removed owning tube acts as the
 * controller, and the block's shape is the union of each owning tube's piece for this offset.
 * Saved owners are reloaded with the same limit of eight, skipping duplicates and any position
 * more than 32 blocks away on an axis.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TubePartBlockEntity extends LaserBlockEntity {
    /**
     * Insertion order matters because controller() returns the first usable owner.
     */
    private final List<BlockPos> owners = new java.util.ArrayList<>(2);
    private boolean dropOnBreak = true;

    /**
     * Drops default to true and are turned off only for instant-build (creative) players.
     */
    public void prepareBreak(Player player) { dropOnBreak = !player.getAbilities().instabuild; }

    public boolean dropOnBreak() { return dropOnBreak; }

    public TubePartBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.TUBE_PART_ENTITY, pos, state);
    }

    public List<BlockPos> owners() { return List.copyOf(owners); }

    /**
     * Duplicates and a ninth owner are ignored; the position is stored immutable so a mutable one
     * passed in can't change later.
     */
    public void add(BlockPos pos) {
        if (owners.size() < 8 && !owners.contains(pos)) {
            owners.add(pos.immutable());
            sync();
        }
    }

    public void remove(BlockPos pos) {
        if (owners.remove(pos)) sync();
    }

    private void sync() {
        // Marks the entity for saving, and flag 2 sends the update to clients.
        setChanged();
        if (this.level != null) this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * Owners in unloaded chunks or that are not tubes are skipped; returns null if none qualify.
     */
    public VacuumTubeBlockEntity controller() {
        if (level != null) {
            for (BlockPos pos : owners) {
                if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube
                    && !tube.isRemoved()) return tube;
            }
        }
        return null;
    }

    public VoxelShape shape() {
        VoxelShape result = Shapes.empty();
        if (level != null) {
            for (BlockPos pos : owners) {
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube) {
                    // Looks up the piece by this block's offset from the owner, e.g. owner
                    // (10,64,10) and this (11,64,10) give (1,0,0).
                    result = Shapes.or(result, tube.shapes().getOrDefault(worldPosition.subtract(pos), Shapes.empty()));
                }
            }
        }
        return result;
    }

    @Override protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) { tag.putLongArray("Owners", owners.stream().mapToLong(BlockPos::asLong).toArray()); }

    @Override protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // Loading replaces the list rather than merging with it.
        owners.clear();
        for (long packed : tag.getLongArray("Owners")) {
            if (owners.size() == 8) break;
            BlockPos pos = BlockPos.of(packed);
            // Only accept distinct owners within 32 blocks on each axis
            if (Math.abs(pos.getX() - worldPosition.getX()) <= 32 && Math.abs(pos.getY() - worldPosition.getY()) <= 32 && Math.abs(pos.getZ() - worldPosition.getZ()) <= 32 && !owners.contains(pos)) {
                owners.add(pos);
            }
        }
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    public Packet getUpdatePacket() { return toUpdatePacket(); }
}
