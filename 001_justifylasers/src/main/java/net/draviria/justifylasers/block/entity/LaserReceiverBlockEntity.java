/*
 * Holds a receiver's colour filter: it is saved to NBT, sent to clients in the block entity data
 * packet, and edited through a menu opened at this block. A client ticker separately turns a rotor
 * angle that rendering reads at a fraction of the tick. cycleFilter changes the filter, marks the
 * block dirty, tells LaserBeamNetwork to invalidate the level, and sends a block update so clients
 * see the new filter.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.LaserReceiverBlock;
import net.draviria.justifylasers.laser.LaserBeamNetwork;
import net.draviria.justifylasers.laser.LaserColor;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.LaserReceiverScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A laser receiver or relay: the colour it answers to, and on the client the spin of a relay's
 * rotor.
 */
public final class LaserReceiverBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    /** The only colour that lights this receiver, or null for any. */
    private LaserColor filter;
    private float rotor, previousRotor, spin;

    public LaserReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.PORTAL_LASER_RECEIVER_ENTITY, pos, state);
    }

    /** Client ticker: the rotor speeds up to 12 degrees a tick while lit and slows when dark. */
    public static void tick(Level level, BlockPos pos, BlockState state, LaserReceiverBlockEntity receiver) {
        // While lit, spin starts at 0 and gains 0.5 a tick, so it reaches the 12 cap after 24
        // ticks. While dark, it keeps 92% each tick and shrinks toward zero without ever being set
        // to it.
        receiver.spin = state.getValue(LaserReceiverBlock.LIT) ? Math.min(12.0F, receiver.spin + 0.5F) : receiver.spin * 0.92F;
        // The old angle is kept so that rotor(partialTick) can interpolate between the last two
        // ticks. The stored angle keeps growing and is only wrapped when it is read.
        receiver.previousRotor = receiver.rotor;
        receiver.rotor += receiver.spin;
    }

    /** Rotor angle in degrees at the given fraction of the tick. */
    public float rotor(float partialTick) {
        // The wrap happens after the lerp, so a frame never interpolates backwards across the 360
        // boundary.
        return Mth.lerp(partialTick, previousRotor, rotor) % 360.0F;
    }

    public LaserColor filter() {
        return filter;
    }

    public boolean accepts(LaserColor color) {
        return filter == null || filter == color;
    }

    /** Steps the filter through any colour, then each colour in order. */
    public void cycleFilter() {
        // A null filter moves to index 0. Otherwise the filter moves to the next ordinal, and the
        // ordinal after the last colour equals values().length, which turns the filter back to
        // null (any colour).
        int next = filter == null ? 0 : filter.ordinal() + 1;
        filter = next < LaserColor.values().length ? LaserColor.byIndex(next) : null;
        setChanged();
        // Beam paths may depend on which receivers accept which colour, so the level's beam state
        // is invalidated.
        LaserBeamNetwork.invalidate(level);
        // Flag 2 sends the change to clients, which then receive the new filter through
        // getUpdatePacket.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // No tag is written for "any colour", and readLaserNbt reads a missing tag back as null.
        if (filter != null) nbt.putInt("Filter", filter.ordinal());
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        filter = nbt.contains("Filter") ? LaserColor.byIndex(nbt.getIntOr("Filter", 0)) : null;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public BlockPos screenPosition() {
        return worldPosition;
    }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buf) {
        // The block position is the only opening data the screen receives.
        buf.writeBlockPos(worldPosition);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new LaserReceiverScreenHandler(id, inventory, this);
    }
}
