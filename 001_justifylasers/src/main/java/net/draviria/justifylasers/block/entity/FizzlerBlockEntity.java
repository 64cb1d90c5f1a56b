/*
 * Turns fizzler blocks in a row along ACROSS into groups of up to three. The first member of each
 * group acts as controller, and its settings are the ones every member reports. Redstone power and
 * input sampling are taken over all group members. configure() writes the same settings into each
 * member. Each block also registers its position with FizzlerNetwork when it gets a level or is
 * restored, and unregisters when removed.
 */
package net.draviria.justifylasers.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.block.FizzlerBlock;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.fizzler.FizzlerSettings;
import net.draviria.justifylasers.fizzler.FizzlerSignals;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.redstone.RedstoneSides;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.FizzlerScreenHandler;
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

public final class FizzlerBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * Each block keeps its own copy, but settings() always reads the controller's copy;
     * configure() keeps the copies equal.
     */
    private FizzlerSettings settings = FizzlerSettings.DEFAULT;

    public FizzlerBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FIZZLER_ENTITY, pos, state);
        // Reading from an empty tag yields the defaults, with lethality taken from the block type.
        this.settings = FizzlerSettings.read(new CompoundTag(), ((FizzlerBlock) state.getBlock()).lethal());
    }

    public Direction facing() {
        return this.getBlockState().getValue(FizzlerBlock.FACING);
    }

    public Direction across() {
        return this.getBlockState().getValue(FizzlerBlock.ACROSS);
    }

    public boolean lethal() {
        return this.settings().lethal(this.signals());
    }

    /**
     * Walks against ACROSS until a non-matching block to find the start of the row. It then moves
     * to a multiple of three from that start and collects up to three consecutive members,
     * stopping early at a gap. Example: the row starts at x=10 going EAST and this block is at
     * x=15, so the offset is 5, snaps to 3, and the group is x=13..15. The last group of a row can
     * have one or two members.
     */
    public List<FizzlerBlockEntity> group() {
        if (this.level == null) {
            return List.of(this);
        }
        BlockPos start = this.worldPosition;
        int scanned = 0;
        // The walk stops after 384 steps; segments are then counted from wherever it stopped.
        while (scanned++ < 384) {
            BlockPos neighbor = start.relative(this.across().getOpposite());
            if (!this.same(neighbor)) {
                break;
            }
            start = neighbor;
        }
        // Snap to the start of this block's three-wide segment of the row.
        int offset = Math.abs(this.worldPosition.getX() - start.getX()
                + (this.worldPosition.getY() - start.getY())
                + (this.worldPosition.getZ() - start.getZ()));
        start = start.relative(this.across(), offset / 3 * 3);
        ArrayList<FizzlerBlockEntity> result = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            BlockPos member = start.relative(this.across(), i);
            if (!this.same(member)) {
                break;
            }
            // same() has already confirmed the block entity type, so this cast matches the check.
            result.add((FizzlerBlockEntity) this.level.getBlockEntity(member));
        }
        return List.copyOf(result);
    }

    /**
     * Requires a loaded chunk, a block state that FizzlerBlock.matches accepts, and a fizzler
     * block entity; the walk in group() therefore ends at unloaded chunks.
     */
    private boolean same(BlockPos pos) {
        return this.level.hasChunkAt(pos)
                && FizzlerBlock.matches(this.getBlockState(), this.level.getBlockState(pos))
                && this.level.getBlockEntity(pos) instanceof FizzlerBlockEntity;
    }

    public FizzlerBlockEntity controller() {
        List<FizzlerBlockEntity> g = this.group();
        // An empty group happens when the snapped start fails same(); the block then acts as its
        // own controller.
        return g.isEmpty() ? this : g.get(0);
    }

    public AABB renderBounds() {
        List<FizzlerBlockEntity> g = this.group();
        AABB bounds = new AABB(this.worldPosition);
        for (FizzlerBlockEntity part : g) {
            bounds = bounds.minmax(new AABB(part.worldPosition));
        }
        return bounds.inflate(0.05);
    }

    public AABB getRenderBoundingBox() {
        return this.renderBounds();
    }

    public FizzlerSettings settings() {
        return this.controller().settings;
    }

    /**
     * True if any member of the group receives a redstone signal.
     */
    public boolean powered() {
        return this.level != null
                && this.group().stream().anyMatch(part -> this.level.hasNeighborSignal(part.worldPosition));
    }

    public Direction controlFace(boolean select) {
        return select ? this.across() : this.across().getOpposite();
    }

    public FizzlerSignals signals() {
        RedstoneSides inputs = this.inputs();
        // The enable input fills both of the first two signal fields.
        return new FizzlerSignals(inputs.enable(), inputs.enable(), inputs.mode());
    }

    public RedstoneSides inputs() {
        return RedstoneSides.sample(
                this.level,
                this.group().stream().map(part -> part.worldPosition).toList());
    }

    /**
     * Writes the value into each member and sends a block update for each one, so clients see the
     * change on every block in the group.
     */
    public void configure(FizzlerSettings value) {
        for (FizzlerBlockEntity part : this.group()) {
            part.settings = value;
            part.setChanged();
            if (this.level != null) {
                this.level.sendBlockUpdated(part.worldPosition, part.getBlockState(), part.getBlockState(), 2);
            }
        }
    }

    @Override
    public void setLevel(Level newLevel) {
        super.setLevel(newLevel);
        // Registering here and in clearRemoved(), and unregistering in setRemoved(), keeps
        // FizzlerNetwork's position set in step with loaded fizzlers.
        FizzlerNetwork.register(newLevel, this.worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (this.level != null) {
            FizzlerNetwork.register(this.level, this.worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (this.level != null) {
            FizzlerNetwork.unregister(this.level, this.worldPosition);
        }
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // Saves this block's own copy, which configure() keeps equal to the controller's.
        tag.put("Field", this.settings.write());
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        this.settings = FizzlerSettings.read(
                tag.getCompoundOrEmpty("Field"),
                ((FizzlerBlock) this.getBlockState().getBlock()).lethal());
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return this.worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(this.worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(ModPortals.FIZZLER.getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FizzlerScreenHandler(id, inv, this);
    }
}
