/*
 * Keeps one fizzler block's settings and groups matching fizzlers in a row into sets of up to
 * three that act as one field. group walks back to the row start to find the set, and controller
 * picks its first member. settings() reads from that member, while configure copies new settings
 * to every member. Redstone inputs, power and render bounds are taken over the whole group, and
 * each block registers its position with FizzlerNetwork while in a level.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.loader.forge.block.FizzlerBlock;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerSettings;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerSignals;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.redstone.RedstoneSides;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.draviria.justifylasers.loader.forge.screen.FizzlerScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FizzlerBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private FizzlerSettings settings = FizzlerSettings.DEFAULT;

    public FizzlerBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.FIZZLER_ENTITY, pos, state);
        // Defaults come from an empty tag, with the lethal flag taken from the block type.
        settings = FizzlerSettings.read(new CompoundTag(), ((FizzlerBlock) state.getBlock()).lethal());
    }

    public Direction facing() {
        return getBlockState().getValue(FizzlerBlock.FACING);
    }

    public Direction across() {
        return getBlockState().getValue(FizzlerBlock.ACROSS);
    }

    public boolean lethal() {
        return settings().lethal(signals());
    }

    // Matching fizzlers along the across axis form groups of three, counted from the start of the row.
    public List<FizzlerBlockEntity> group() {
        if (level == null) return List.of(this);
        BlockPos start = worldPosition;
        // Steps toward the row start, at most 384 times, while the next block is a matching
        // fizzler.
        for (int scanned = 0; scanned++ < 96 * 4; ) {
            BlockPos pos = start.relative(across().getOpposite());
            if (!same(pos)) break;
            start = pos;
        }
        // Only the across axis differs, so the coordinate sum is the distance from the row start.
        // Rounding down to a multiple of three gives the group start; e.g. distance 7 gives 6, and
        // the group is 6, 7, 8.
        int offset = Math.abs((worldPosition.getX() - start.getX())
                + (worldPosition.getY() - start.getY()) + (worldPosition.getZ() - start.getZ()));
        start = start.relative(across(), offset / 3 * 3);
        ArrayList<FizzlerBlockEntity> result = new ArrayList<>(3);
        // Stops at the first gap, so a row's last group may be shorter. The walk already matched
        // every block up to this one, so this block is always included.
        for (int i = 0; i < 3; i++) {
            BlockPos pos = start.relative(across(), i);
            if (!same(pos)) break;
            result.add((FizzlerBlockEntity) level.getBlockEntity(pos));
        }
        return List.copyOf(result);
    }

    private boolean same(BlockPos pos) {
        // Unloaded chunks, non-matching states and positions without a fizzler entity all end a
        // scan.
        return level.hasChunkAt(pos) && FizzlerBlock.matches(getBlockState(), level.getBlockState(pos))
                && level.getBlockEntity(pos) instanceof FizzlerBlockEntity;
    }

    public FizzlerBlockEntity controller() {
        List<FizzlerBlockEntity> group = group();
        // The member nearest the row start owns the shared settings.
        return group.isEmpty() ? this : group.get(0);
    }

    public AABB renderBounds() {
        List<FizzlerBlockEntity> group = group();
        AABB bounds = new AABB(worldPosition);
        for (FizzlerBlockEntity part : group) bounds = bounds.minmax(new AABB(part.worldPosition));
        return bounds.inflate(0.05D);
    }

    @Override
    public AABB getRenderBoundingBox() {
        return renderBounds();
    }

    public FizzlerSettings settings() {
        // Every member reads the controller's copy, so the group sees one value.
        return controller().settings;
    }

    public boolean powered() {
        // True if any member block receives redstone.
        return level != null && group().stream().anyMatch(part -> level.hasNeighborSignal(part.worldPosition));
    }

    public Direction controlFace(boolean select) {
        return select ? across() : across().getOpposite();
    }

    public FizzlerSignals signals() {
        RedstoneSides inputs = inputs();
        return new FizzlerSignals(inputs.enable(), inputs.enable(), inputs.mode());
    }

    public RedstoneSides inputs() {
        return RedstoneSides.sample(level, group().stream().map(part -> part.worldPosition).toList());
    }

    public void configure(FizzlerSettings value) {
        // Each member gets the same value, is marked for saving and is sent to clients.
        for (FizzlerBlockEntity part : group()) {
            part.settings = value;
            part.setChanged();
            if (level != null) level.sendBlockUpdated(part.worldPosition, part.getBlockState(), part.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void setLevel(Level level) {
        // clearRemoved registers again when a removed entity returns, and setRemoved unregisters.
        super.setLevel(level);
        FizzlerNetwork.register(level, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level != null) FizzlerNetwork.register(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) FizzlerNetwork.unregister(level, worldPosition);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Field", settings.write());
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        // Each block loads its own copy under Field, defaulting lethal from its block.
        settings = FizzlerSettings.read(tag.getCompound("Field"), ((FizzlerBlock) getBlockState().getBlock()).lethal());
    }

    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        buf.writeBlockPos(worldPosition);
    }

    public Component getDisplayName() {
        // Always named after the FIZZLER block, whatever block this entity belongs to.
        return Component.translatable(ModPortals.FIZZLER.getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new FizzlerScreenHandler(id, inventory, this);
    }

    public Packet getUpdatePacket() {
        return toUpdatePacket();
    }
}
