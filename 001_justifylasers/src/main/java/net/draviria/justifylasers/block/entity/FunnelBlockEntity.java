/*
 * Holds the state of a multi-block funnel: its settings, its geometry derived from the block's
 * diameter and facing, and redstone input sampled across every part cell. setLevel and
 * clearRemoved register the position with FunnelNetwork and setRemoved unregisters it, so the
 * network follows the entity through load, reinstatement and removal. configure replaces the
 * settings, marks the entity dirty and sends a client block update. The settings are saved under
 * the "Funnel" tag and travel in the update packet. The same entity builds the FunnelScreenHandler
 * and sends its own position as the screen opening data.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayList;

import net.draviria.justifylasers.block.FunnelBlock;
import net.draviria.justifylasers.funnel.FunnelGeometry;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.funnel.FunnelSettings;
import net.draviria.justifylasers.funnel.FunnelSignals;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.FunnelScreenHandler;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FunnelBlockEntity extends LaserBlockEntity implements LaserScreenFactory
{
    private FunnelSettings settings = FunnelSettings.DEFAULT;

    public FunnelBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModPortals.FUNNEL_ENTITY, pos, state);
    }
    public FunnelSettings settings() { return settings; }

    public FunnelBlock block() { return (FunnelBlock) getBlockState().getBlock(); }
    public int diameter() { return block().diameter(); }
    public Direction facing() { return getBlockState().getValue(FunnelBlock.FACING); }

    public Vec3 center()
    {
        // Half of (diameter - 1) shifts the block center along the across and up axes to the
        // middle of the square face: diameter 3 gives an offset of 1.0 on each axis, and diameter
        // 1 gives 0, which leaves the block center unchanged.
        final double offset = (diameter() - 1) * 0.5;
        return Vec3.atCenterOf(worldPosition)
            .add(Vec3.atLowerCornerOf(FunnelBlock.across(facing()).getUnitVec3i()).scale(offset))
            .add(Vec3.atLowerCornerOf(FunnelBlock.up(facing()).getUnitVec3i()).scale(offset));
    }

    public Vec3 start()
    {
        // Measured from the face center along facing by FunnelGeometry.outlet(diameter) minus half
        // a block.
        return center().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(FunnelGeometry.outlet(diameter()) - 0.5));
    }

    public boolean complete()
    {
        if (this.level == null)
        {
            return false;
        }

        // Every part index must resolve to a loaded cell with the same block, the same facing and
        // a PART value equal to that index. The first mismatch returns false, so a funnel that is
        // broken, rotated or partly unloaded counts as incomplete.
        for (int part = 0; part < block().parts(); part++)
        {
            final BlockPos pos = block().part(worldPosition, facing(), part);
            // Testing hasChunkAt first keeps unloaded cells from being read and makes them report
            // incomplete.
            if (!this.level.hasChunkAt(pos))
            {
                return false;
            }

            final BlockState state = this.level.getBlockState(pos);
            if (state.getBlock() != getBlockState().getBlock()
                || state.getValue(FunnelBlock.FACING) != facing()
                || state.getValue(FunnelBlock.PART) != part)
            {
                return false;
            }
        }

        return true;
    }
    public boolean powered()
    {
        if (this.level != null)
        {
            // The funnel is powered as soon as any one part cell receives a neighbor signal. A
            // null level gives false.
            for (int part = 0; part < block().parts(); part++)
            {
                if (this.level.hasNeighborSignal(block().part(worldPosition, facing(), part)))
                {
                    return true;
                }
            }
        }

        return false;
    }
    public RedstoneSides inputs()
    {
        final java.util.List<BlockPos> cells = new ArrayList<>(block().parts());
        for (int part = 0; part < block().parts(); part++)
        {
            cells.add(block().part(worldPosition, facing(), part));
        }

        return RedstoneSides.sample(this.level, cells);
    }
    public FunnelSignals signals()
    {
        final RedstoneSides inputs = inputs();
        // The enable input fills both of the first two FunnelSignals arguments, and mode comes
        // from the same sample.
        return new FunnelSignals(inputs.enable(), inputs.enable(), inputs.mode());
    }

    public void configure(final FunnelSettings value)
    {
        this.settings = value;
        this.setChanged();
        if (this.level != null)
        {
            // Sending the old and new state as the same state only pushes the block entity data to
            // clients, so the new settings reach the screen and the renderer.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }


    @Override
    public void setLevel(final Level level)
    {
        super.setLevel(level);
        // This runs after super.setLevel so the level field is set before the position is
        // registered.
        FunnelNetwork.register(level, this.worldPosition);
    }
    @Override
    public void clearRemoved()
    {
        super.clearRemoved();
        if (this.level != null)
        {
            // Re-registers when a removed entity is reinstated, which pairs with the unregister in
            // setRemoved.
            FunnelNetwork.register(this.level, this.worldPosition);
        }
    }
    @Override
    public void setRemoved()
    {
        super.setRemoved();
        if (this.level != null)
        {
            FunnelNetwork.unregister(this.level, this.worldPosition);
        }
    }
    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inventory)
    {
        tag.put("Funnel", this.settings.write());
    }
    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inventory)
    {
        // A missing "Funnel" tag gives an empty compound, and FunnelSettings.read decides the
        // defaults.
        this.settings = FunnelSettings.read(tag.getCompoundOrEmpty("Funnel"));
    }
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    @Override
    public BlockPos screenPosition()
    {
        return this.worldPosition;
    }
    @Override
    public void writeScreenOpeningData(final ServerPlayer player, final FriendlyByteBuf buffer)
    {
        buffer.writeBlockPos(this.worldPosition);
    }
    @Override
    public Component getDisplayName()
    {
        return Component.translatable(this.getBlockState().getBlock().getDescriptionId());
    }
    @Override
    public AbstractContainerMenu createMenu(final int syncId, final Inventory inventory, final Player player)
    {
        return new FunnelScreenHandler(syncId, inventory, this);
    }
    public AABB getRenderBoundingBox()
    {
        // The box spans from the lower corner of this cell to the far corner of the last part
        // cell, then grows by half the diameter on every side (1.5 blocks for diameter 3), so
        // geometry that reaches past the cells is not culled.
        return new AABB(Vec3.atLowerCornerOf(this.worldPosition), Vec3.atLowerCornerOf(block().part(worldPosition, facing(), block().parts() - 1).offset(1, 1, 1))).inflate(diameter() * 0.5);
    }
}
