/*
 * Tracks which nearby VacuumTubeBlockEntity positions claim this tube segment, and derives its
 * shape and active controller from them. add and remove change the owner list and push a client
 * update through sync. NBT stores owners as packed longs; reading keeps at most eight, within 32
 * blocks on each axis, without duplicates. dropOnBreak reports the flag set by prepareBreak, and
 * is true until then.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TubePartBlockEntity extends LaserBlockEntity {
    /**
     * Order matters: controller() returns the first live owner in insertion order.
     */
    private final List<BlockPos> owners = new ArrayList<>(2);
    private boolean dropOnBreak = true;

    public void prepareBreak(Player player) {
        // A player with instabuild abilities turns drops off; anyone else turns them on.
        this.dropOnBreak = !player.getAbilities().instabuild;
    }

    public boolean dropOnBreak() {
        return this.dropOnBreak;
    }

    public TubePartBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.TUBE_PART_ENTITY, pos, state);
    }

    public List<BlockPos> owners() {
        // An unmodifiable copy, so callers cannot change the owner list.
        return List.copyOf(this.owners);
    }

    public void add(BlockPos pos) {
        // Caps owners at eight and skips duplicates; immutable() keeps a mutable position from
        // changing after it is stored.
        if (this.owners.size() < 8 && !this.owners.contains(pos)) {
            this.owners.add(pos.immutable());
            this.sync();
        }
    }

    public void remove(BlockPos pos) {
        // Only a position that was present triggers a sync.
        if (this.owners.remove(pos)) {
            this.sync();
        }
    }

    private void sync() {
        this.setChanged();
        if (this.level != null) {
            // Old and new state are the same; UPDATE_CLIENTS sends the packet built by
            // getUpdatePacket.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public VacuumTubeBlockEntity controller() {
        if (this.level != null) {
            for (BlockPos pos : this.owners) {
                // Owners whose chunk is unloaded are skipped, and so are removed tube entities;
                // with none left, or no level, the result is null.
                if (this.level.hasChunkAt(pos) && this.level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube && !tube.isRemoved()) {
                    return tube;
                }
            }
        }

        return null;
    }

    public VoxelShape shape() {
        VoxelShape result = Shapes.empty();

        if (this.level != null) {
            for (BlockPos pos : this.owners) {
                if (this.level.hasChunkAt(pos) && this.level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube) {
                    // The key is this position minus the owner's, e.g. part (5,64,3) and owner
                    // (4,64,3) give (1,0,0); a missing key adds nothing.
                    result = Shapes.or(result, tube.shapes().getOrDefault(this.worldPosition.subtract(pos), Shapes.empty()));
                }
            }
        }

        return result;
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.putLongArray("Owners", this.owners.stream().mapToLong(BlockPos::asLong).toArray());
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // Clearing first keeps owners from an earlier read from lingering.
        this.owners.clear();

        // Sanity check
        for (long value : tag.getLongArray("Owners").orElse(new long[0])) {
            if (this.owners.size() == 8) {
                break;
            }

            BlockPos pos = BlockPos.of(value);

            // E.g. a part at x=100 rejects an owner at x=133, since 33 is over 32.
            if (Math.abs(pos.getX() - this.worldPosition.getX()) <= 32
                    && Math.abs(pos.getY() - this.worldPosition.getY()) <= 32
                    && Math.abs(pos.getZ() - this.worldPosition.getZ()) <= 32
                    && !this.owners.contains(pos)) {
                this.owners.add(pos);
            }
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
