/*
 * Holds one block of a fizzler field. Matching blocks in a row along the ACROSS axis are split
 * into groups of up to three, and group() finds this block's group by walking back to the row's
 * first block. The group's first member is the controller, and every member reports the
 * controller's settings. Redstone power and inputs are sampled over every position in the group.
 * configure() writes one settings value into each member and sends it to clients. While in a
 * level, each entity keeps its position registered with FizzlerNetwork.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.block.FizzlerBlock;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerSettings;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerSignals;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.FizzlerScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FizzlerBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /**
     * This block's own copy. Callers read settings() instead, which returns the controller's copy.
     */
    private FizzlerSettings settings = FizzlerSettings.DEFAULT;

    public FizzlerBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FIZZLER_ENTITY, pos, state);
        // Reading an empty tag gives the defaults, which depend on whether this block variant is
        // lethal.
        settings = FizzlerSettings.read(new CompoundTag(), ((FizzlerBlock) state.getBlock()).lethal());
    }

    public Direction facing() {
        return getBlockState().getValue(FizzlerBlock.FACING);
    }

    public Direction across() {
        return getBlockState().getValue(FizzlerBlock.ACROSS);
    }

    public boolean lethal() {
        // Whether the field kills depends on the settings combined with the group's current
        // redstone signals.
        return settings().lethal(signals());
    }

    public List<FizzlerBlockEntity> group() {
        if (this.level == null) return List.of(this);
        BlockPos start = this.worldPosition;
        // Steps back against ACROSS, at most 384 times, until the next block no longer matches.
        // start ends on the row's first matching block.
        for (int i = 0; i++ < 384;) {
            BlockPos next = start.relative(across().getOpposite());
            if (!same(next)) break;
            start = next;
        }
        // Matching blocks along the row form groups of three, counted from the row's first block.
        int ordinal = Math.abs(this.worldPosition.getX() - start.getX()
                + (this.worldPosition.getY() - start.getY()) + (this.worldPosition.getZ() - start.getZ()));
        // Rounds the distance down to a multiple of three. For example, a block 4 steps from the
        // row start has ordinal 4, so its group begins at step 3 and spans steps 3 to 5 where
        // those blocks match.
        start = start.relative(across(), ordinal / 3 * 3);
        ArrayList<FizzlerBlockEntity> result = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            BlockPos slot = start.relative(across(), i);
            // A short row yields a group of fewer than three.
            if (!same(slot)) break;
            result.add((FizzlerBlockEntity) this.level.getBlockEntity(slot));
        }
        return List.copyOf(result);
    }

    private boolean same(BlockPos pos) {
        // Unloaded chunks count as a non-match, so a group never reaches into them.
        return this.level.hasChunkAt(pos) && FizzlerBlock.matches(this.getBlockState(), this.level.getBlockState(pos))
                && this.level.getBlockEntity(pos) instanceof FizzlerBlockEntity;
    }

    public FizzlerBlockEntity controller() {
        List<FizzlerBlockEntity> g = group();
        // Falls back to this block when group() returns an empty list.
        return g.isEmpty() ? this : g.get(0);
    }

    public AABB renderBounds() {
        List<FizzlerBlockEntity> g = group();
        AABB bounds = new AABB(this.worldPosition);
        for (FizzlerBlockEntity part : g) bounds = bounds.minmax(new AABB(part.worldPosition));
        return bounds.inflate(0.05D);
    }

    public AABB getRenderBoundingBox() {
        return renderBounds();
    }

    public FizzlerSettings settings() {
        return controller().settings;
    }

    public boolean powered() {
        // The group counts as powered if any member receives a neighbour signal.
        return this.level != null && group().stream().anyMatch(part -> this.level.hasNeighborSignal(part.worldPosition));
    }

    public Direction controlFace(boolean select) {
        return select ? across() : across().getOpposite();
    }

    public FizzlerSignals signals() {
        RedstoneSides inputs = inputs();
        // The enable input fills both of the first two signal slots.
        return new FizzlerSignals(inputs.enable(), inputs.enable(), inputs.mode());
    }

    public RedstoneSides inputs() {
        return RedstoneSides.sample(this.level, group().stream().map(part -> part.worldPosition).toList());
    }

    public void configure(FizzlerSettings value) {
        // Each member gets the same value, is marked changed, and sends a client update, so every
        // member's stored copy matches what the controller reports.
        for (FizzlerBlockEntity part : group()) {
            part.settings = value;
            part.setChanged();
            if (this.level != null) this.level.sendBlockUpdated(part.worldPosition, part.getBlockState(), part.getBlockState(), 2);
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Registration is keyed by level and position. clearRemoved re-adds the position and
        // setRemoved drops it, so membership follows whether this entity is live in the world.
        FizzlerNetwork.register(level, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (this.level != null) FizzlerNetwork.register(this.level, this.worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (this.level != null) FizzlerNetwork.unregister(this.level, this.worldPosition);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Field", settings.write());
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // If the Field tag is missing, the lethal-aware defaults from the constructor are used.
        settings = FizzlerSettings.read(tag.getCompoundOrEmpty("Field"),
                ((FizzlerBlock) getBlockState().getBlock()).lethal());
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) {
        // The client reads this position back to find the fizzler for the opened screen.
        buffer.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(ModPortals.FIZZLER.getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new FizzlerScreenHandler(id, inventory, this);
    }
}
