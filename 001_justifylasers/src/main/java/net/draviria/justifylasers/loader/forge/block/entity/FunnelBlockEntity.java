/*
 * Manages a multi-part funnel whose diameter comes from its block, with every part located from
 * this entity's position and facing. It derives the funnel's center and start point, checks that
 * every part is present and aligned, and reads redstone from all parts. Its position is registered
 * with FunnelNetwork when it is attached to a level or revived, and unregistered when it is
 * removed. Settings are the only persisted state and are pushed to clients on configure.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.ArrayList;

import net.draviria.justifylasers.loader.forge.block.FunnelBlock;
import net.draviria.justifylasers.loader.forge.funnel.FunnelGeometry;
import net.draviria.justifylasers.loader.forge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSettings;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSignals;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.FunnelScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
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

    public FunnelBlockEntity(BlockPos position, BlockState state) {
        super(ModPortals.FUNNEL_ENTITY, position, state);
    }

    public FunnelSettings settings() {
        return settings;
    }

    public FunnelBlock block() {
        return (FunnelBlock) getBlockState().getBlock();
    }

    public int diameter() {
        return block().diameter();
    }

    public Direction facing() {
        return getBlockState().getValue(FunnelBlock.FACING);
    }

    /**
     * Shifts the block center by (diameter − 1) / 2 along both the across and up axes. A diameter
     * of 3 gives an offset of 1, landing on the middle cell; a diameter of 2 gives 0.5, landing on
     * the edge shared by the cells.
     */
    public Vec3 center() {
        var offset = (diameter() - 1) * 0.5;
        return Vec3.atCenterOf(worldPosition)
                .add(Vec3.atLowerCornerOf(FunnelBlock.across(facing()).getNormal()).scale(offset))
                .add(Vec3.atLowerCornerOf(FunnelBlock.up(facing()).getNormal()).scale(offset));
    }

    /**
     * Moves from the center along facing by the outlet distance for this diameter, minus half a
     * block.
     */
    public Vec3 start() {
        return center().add(Vec3.atLowerCornerOf(facing().getNormal())
                .scale(FunnelGeometry.outlet(diameter()) - 0.5));
    }

    /**
     * Returns false with no level, with any part's chunk unloaded, or with any part that is a
     * different block, faces another way or holds the wrong part index.
     */
    public boolean complete() {
        if (level == null) return false;
        for (var index = 0; index < block().parts(); index++) {
            var position = block().part(worldPosition, facing(), index);
            if (!level.hasChunkAt(position)) return false;
            var state = level.getBlockState(position);
            if (state.getBlock() != getBlockState().getBlock() || state.getValue(FunnelBlock.FACING) != facing()
                    || state.getValue(FunnelBlock.PART) != index) return false;
        }
        return true;
    }

    /**
     * Returns true as soon as any single part receives a neighbour signal.
     */
    public boolean powered() {
        if (level == null) return false;
        for (var index = 0; index < block().parts(); index++) {
            if (level.hasNeighborSignal(block().part(worldPosition, facing(), index))) return true;
        }
        return false;
    }

    /**
     * Collects every part position in index order and lets RedstoneSides.sample combine their
     * inputs.
     */
    public RedstoneSides inputs() {
        var positions = new ArrayList<BlockPos>(block().parts());
        for (var index = 0; index < block().parts(); index++) {
            positions.add(block().part(worldPosition, facing(), index));
        }
        return RedstoneSides.sample(level, positions);
    }

    /**
     * The enable input fills both of the first two FunnelSignals fields, so one signal drives
     * both. The third field comes from the mode input.
     */
    public FunnelSignals signals() {
        var inputs = inputs();
        return new FunnelSignals(inputs.enable(), inputs.enable(), inputs.mode());
    }

    /**
     * Marks the entity dirty and sends a block update (flag 2), so clients receive the new
     * settings through getUpdatePacket.
     */
    public void configure(FunnelSettings next) {
        settings = next;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * Registration happens in both setLevel and clearRemoved, because an entity can be attached
     * fresh or revived after removal. register can therefore be called more than once for the same
     * position.
     */
    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        FunnelNetwork.register(level, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level != null) FunnelNetwork.register(level, worldPosition);
    }

    /**
     * Unregisters only when a level is known, mirroring the guard in clearRemoved.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) FunnelNetwork.unregister(level, worldPosition);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Funnel", settings.write());
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        settings = FunnelSettings.read(tag.getCompound("Funnel"));
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, Inventory inventory, Player player) {
        return new FunnelScreenHandler(windowId, inventory, this);
    }

    /**
     * The box spans from this block to the far corner of the last part and is inflated by half the
     * diameter on every side.
     */
    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(Vec3.atLowerCornerOf(worldPosition),
                Vec3.atLowerCornerOf(block().part(worldPosition, facing(), block().parts() - 1).offset(1, 1, 1)))
                .inflate(diameter() * 0.5);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return toUpdatePacket();
    }
}
