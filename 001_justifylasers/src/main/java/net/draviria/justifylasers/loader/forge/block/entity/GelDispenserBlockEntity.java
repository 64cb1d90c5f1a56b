/*
 * Runs a gel dispenser that holds its settings, a chosen base gel kind, an alternate kind, and
 * whether the second redstone input may switch between them. kind() returns the alternate only
 * when secondInput is on and the block's inputs report mode; otherwise it returns the base. With
 * no explicit choice, the base defaults to the block's own kind and the alternate to the next kind
 * id. The kind and input setters route through configure, which marks the entity dirty and sends a
 * block update. The position is registered with GelNetwork on attach or revival and unregistered
 * on removal.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import net.draviria.justifylasers.loader.forge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.forge.gel.GelDispenserSettings;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.draviria.justifylasers.loader.forge.screen.GelDispenserScreenHandler;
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

public final class GelDispenserBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private GelDispenserSettings settings = GelDispenserSettings.DEFAULT;
    private GelKind selectedKind;
    private GelKind alternateKind;
    /**
     * A tag without SecondInput loads as true, matching a new entity.
     */
    private boolean secondInput = true;
    public double accumulator;
    /**
     * Changed at runtime through active(boolean), which ignores repeated values so an unchanged
     * state sends no update.
     */
    private boolean active;

    public boolean secondInput() {
        return secondInput;
    }

    public void secondInput(boolean value) {
        secondInput = value;
        configure(settings);
    }

    /**
     * With no stored alternate, it takes the kind whose id follows the base. For example, a base
     * with ordinal 2 yields byId(3).
     */
    public GelKind alternateKind() {
        return alternateKind == null ? GelKind.byId(baseKind().ordinal() + 1) : alternateKind;
    }

    public void alternateKind(GelKind value) {
        alternateKind = value;
        configure(settings);
    }

    /**
     * A null selection falls back to the kind built into the block.
     */
    public GelKind baseKind() {
        return selectedKind == null ? block().kind : selectedKind;
    }

    public boolean active() {
        return active;
    }

    public void active(boolean value) {
        if (active == value) return;
        active = value;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public GelDispenserBlockEntity(BlockPos position, BlockState state) {
        super(ModGels.DISPENSER_ENTITY, position, state);
    }

    public Direction facing() {
        return getBlockState().getValue(GelDispenserBlock.FACING);
    }

    public GelDispenserBlock block() {
        return (GelDispenserBlock) getBlockState().getBlock();
    }

    public int size() {
        return block().size();
    }

    public Vec3 back() {
        return block().back(worldPosition, facing());
    }

    /**
     * Moves from the back point along facing by 0.63 blocks per unit of size, so a size-2
     * dispenser places the outlet 1.26 blocks ahead.
     */
    public Vec3 outlet() {
        return back().add(Vec3.atLowerCornerOf(facing().getNormal()).scale(0.63 * size()));
    }

    @Override
    public AABB getRenderBoundingBox() {
        return block().bounds(worldPosition, facing());
    }

    /**
     * Resolved from the live block inputs on each call rather than cached, so the result follows
     * redstone changes immediately.
     */
    public GelKind kind() {
        return secondInput && block().inputs(level, worldPosition, facing()).mode() ? alternateKind() : baseKind();
    }

    /**
     * Null is rejected because a null selectedKind means "use the block's kind" in baseKind().
     */
    public void kind(GelKind value) {
        if (value == null) throw new IllegalArgumentException("Gel kind is required");
        selectedKind = value;
        configure(settings);
    }

    public GelDispenserSettings settings() {
        return settings;
    }

    public boolean powered() {
        return level != null && block().powered(level, worldPosition, facing());
    }

    public void configure(GelDispenserSettings next) {
        settings = next;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        GelNetwork.register(level, worldPosition);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level != null) GelNetwork.register(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) GelNetwork.unregister(level, worldPosition);
    }

    /**
     * Writes the resolved kinds, not the raw fields. After the first save, a defaulted base or
     * alternate is stored explicitly, and on reload it no longer follows the block's kind.
     */
    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Gel", settings.write());
        tag.putBoolean("Active", active);
        tag.putInt("SelectedGel", baseKind().ordinal());
        tag.putInt("AlternateGel", alternateKind().ordinal());
        tag.putBoolean("SecondInput", secondInput);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        settings = GelDispenserSettings.read(tag.getCompound("Gel"));
        active = tag.getBoolean("Active");
        selectedKind = tag.contains("SelectedGel") ? GelKind.byId(tag.getInt("SelectedGel")) : null;
        alternateKind = tag.contains("AlternateGel") ? GelKind.byId(tag.getInt("AlternateGel")) : null;
        // Missing SelectedGel or AlternateGel tags leave the fields null, so the fallbacks in
        // baseKind() and alternateKind() apply again.
        secondInput = !tag.contains("SecondInput") || tag.getBoolean("SecondInput");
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
        return new GelDispenserScreenHandler(windowId, inventory, this);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return toUpdatePacket();
    }
}
