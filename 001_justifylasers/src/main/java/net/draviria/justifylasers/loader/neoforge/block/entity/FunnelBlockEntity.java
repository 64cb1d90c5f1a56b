/*
 * Backs a funnel built from several cells of one block, all anchored at an origin cell. From the
 * block's diameter and facing it derives the funnel's centre and its emission start point. It also
 * checks that every part is in place and reads redstone across all part cells. Settings arrive
 * through configure() and are saved under Funnel. The entity registers its position with
 * FunnelNetwork when it gets a level or its removal is undone, and unregisters when removed.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.ArrayList;

import net.draviria.justifylasers.loader.neoforge.block.FunnelBlock;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelGeometry;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSettings;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSignals;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.FunnelScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FunnelBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private FunnelSettings settings = FunnelSettings.DEFAULT;

    public FunnelBlockEntity(BlockPos pos, BlockState state) { super(ModPortals.FUNNEL_ENTITY, pos, state); }

    public FunnelSettings settings() { return settings; }

    public FunnelBlock block() { return (FunnelBlock) getBlockState().getBlock(); }

    public int diameter() { return block().diameter(); }

    public Direction facing() { return getBlockState().getValue(FunnelBlock.FACING); }

    /**
     * The origin cell is a corner of the diameter-wide face, so the centre lies (diameter - 1) / 2
     * blocks along both the across and up axes. For diameter 3, that is one block each way.
     */
    public Vec3 center() {
        double offset = (diameter() - 1) * 0.5;
        return Vec3.atCenterOf(worldPosition)
                .add(Vec3.atLowerCornerOf(FunnelBlock.across(facing()).getUnitVec3i()).scale(offset))
                .add(Vec3.atLowerCornerOf(FunnelBlock.up(facing()).getUnitVec3i()).scale(offset));
    }

    /**
     * Shifts the centre along facing by FunnelGeometry.outlet(diameter) minus half a block.
     */
    public Vec3 start() { return center().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(FunnelGeometry.outlet(diameter()) - 0.5)); }

    /**
     * Returns false as soon as any part lies in an unloaded chunk or holds a different block,
     * facing or PART index. A broken or half-loaded funnel therefore never counts as complete.
     */
    public boolean complete() {
        if (level == null) return false;
        for (int i = 0; i < block().parts(); i++) {
            BlockPos position = block().part(worldPosition, facing(), i);
            if (!level.hasChunkAt(position)) return false;
            BlockState state = level.getBlockState(position);
            if (state.getBlock() != getBlockState().getBlock() || state.getValue(FunnelBlock.FACING) != facing()
                    || state.getValue(FunnelBlock.PART) != i) return false;
        }
        return true;
    }

    public boolean powered() {
        if (level == null) return false;
        // A neighbour signal at any single part powers the whole funnel.
        for (int i = 0; i < block().parts(); i++) if (level.hasNeighborSignal(block().part(worldPosition, facing(), i))) return true;
        return false;
    }

    public RedstoneSides inputs() {
        // Collects every part position so RedstoneSides samples inputs across the whole structure,
        // not just the origin.
        var cells = new ArrayList<BlockPos>(block().parts());
        for (int i = 0; i < block().parts(); i++) cells.add(block().part(worldPosition, facing(), i));
        return RedstoneSides.sample(level, cells);
    }

    public FunnelSignals signals() {
        RedstoneSides inputs = inputs();
        // The enable reading fills the first two FunnelSignals fields and the mode reading fills
        // the third.
        return new FunnelSignals(inputs.enable(), inputs.enable(), inputs.mode());
    }

    /**
     * Marks the entity for saving and sends a block update so clients receive the new settings
     * through getUpdatePacket.
     */
    public void configure(FunnelSettings value) {
        settings = value;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    public void setLevel(Level newLevel) {
        super.setLevel(newLevel);
        FunnelNetwork.register(newLevel, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level != null) FunnelNetwork.register(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) FunnelNetwork.unregister(level, worldPosition);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) { tag.put("Funnel", settings.write()); }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) { settings = FunnelSettings.read(tag.getCompoundOrEmpty("Funnel")); }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public BlockPos screenPosition() { return worldPosition; }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }

    @Override
    public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new FunnelScreenHandler(id, inventory, this); }

    /**
     * Spans from the origin cell's lower corner to the far corner of the last part, then grows by
     * half the diameter on every side.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(Vec3.atLowerCornerOf(worldPosition), Vec3.atLowerCornerOf(block().part(worldPosition, facing(), block().parts() - 1).offset(1, 1, 1)))
                .inflate(diameter() * 0.5);
    }
}
