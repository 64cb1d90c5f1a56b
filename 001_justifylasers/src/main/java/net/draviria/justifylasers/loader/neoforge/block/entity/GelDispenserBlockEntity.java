/*
 * Backs a gel dispenser that holds a chosen gel kind, an alternate kind, its dispenser settings
 * and an active flag. kind() picks what to emit. It uses the alternate kind when the second input
 * is on and the block's redstone inputs report mode, and otherwise the base kind. Each setter
 * routes through configure(), which marks the entity for saving and sends a block update to
 * clients. The dispenser registers with GelNetwork when it gets a level or its removal is undone,
 * and unregisters on removal.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import net.draviria.justifylasers.loader.neoforge.block.GelDispenserBlock;
import net.draviria.justifylasers.loader.neoforge.gel.GelDispenserSettings;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.draviria.justifylasers.loader.neoforge.screen.GelDispenserScreenHandler;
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

public final class GelDispenserBlockEntity extends LaserBlockEntity implements LaserScreenFactory {
    private GelDispenserSettings settings = GelDispenserSettings.DEFAULT;
    /**
     * Null until a kind is chosen or loaded. While null, baseKind() falls back to the block's own
     * kind.
     */
    private GelKind selectedKind;
    /**
     * Null means the kind whose id follows the base kind, resolved in alternateKind().
     */
    private GelKind alternateKind;
    /**
     * On for newly placed dispensers, and for saved data that lacks SecondInput.
     */
    private boolean secondInput = true;
    /**
     * Not written to NBT, so it starts at zero after every load.
     */
    public double accumulator;
    private boolean active;

    public boolean secondInput() { return secondInput; }

    public void secondInput(boolean value) {
        secondInput = value;
        configure(settings);
    }

    public GelKind alternateKind() {
        // Example: a base kind with ordinal 2 defaults to GelKind.byId(3). What byId returns past
        // the last kind is decided inside GelKind.
        return alternateKind == null ? GelKind.byId(baseKind().ordinal() + 1) : alternateKind;
    }

    public void alternateKind(GelKind kind) {
        alternateKind = kind;
        configure(settings);
    }

    public GelKind baseKind() { return selectedKind == null ? block().kind : selectedKind; }

    public boolean active() { return active; }

    public void active(boolean value) {
        // Ignores a repeated value, so setting the same flag causes no save or network update.
        if (active == value) return;
        active = value;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public GelDispenserBlockEntity(BlockPos pos, BlockState state) { super(ModGels.DISPENSER_ENTITY, pos, state); }

    public Direction facing() { return getBlockState().getValue(GelDispenserBlock.FACING); }

    public GelDispenserBlock block() { return (GelDispenserBlock) getBlockState().getBlock(); }

    public int size() { return block().size(); }

    public Vec3 back() { return block().back(worldPosition, facing()); }

    public Vec3 outlet() {
        // The outlet sits 0.63 blocks per unit of size forward of the back point along facing.
        return back().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(0.63 * size()));
    }

    public AABB getRenderBoundingBox() { return block().bounds(worldPosition, facing()); }

    public GelKind kind() {
        // Reads redstone on every call, so the emitted kind can change without any stored field
        // changing.
        return secondInput && block().inputs(level, worldPosition, facing()).mode()
                ? alternateKind()
                : baseKind();
    }

    public void kind(GelKind kind) {
        // Rejects null because a null selectedKind is reserved for the block default.
        if (kind == null) throw new IllegalArgumentException("Gel kind is required");
        selectedKind = kind;
        configure(settings);
    }

    public GelDispenserSettings settings() { return settings; }

    public boolean powered() { return level != null && block().powered(level, worldPosition, facing()); }

    public void configure(GelDispenserSettings newSettings) {
        settings = newSettings;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    public void setLevel(Level newLevel) {
        super.setLevel(newLevel);
        GelNetwork.register(newLevel, worldPosition);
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

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        tag.put("Gel", settings.write());
        tag.putBoolean("Active", active);
        // Writes the resolved kinds. A dispenser still on its defaults saves them explicitly, and
        // after loading it has both selectedKind and alternateKind set.
        tag.putInt("SelectedGel", baseKind().ordinal());
        tag.putInt("AlternateGel", alternateKind().ordinal());
        tag.putBoolean("SecondInput", secondInput);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inventory) {
        settings = GelDispenserSettings.read(tag.getCompoundOrEmpty("Gel"));
        active = tag.getBooleanOr("Active", false);
        // A missing key leaves the field null, so the default is derived again on demand.
        selectedKind = tag.contains("SelectedGel") ? GelKind.byId(tag.getIntOr("SelectedGel", 0)) : null;
        alternateKind = tag.contains("AlternateGel") ? GelKind.byId(tag.getIntOr("AlternateGel", 0)) : null;
        secondInput = tag.getBooleanOr("SecondInput", true);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public BlockPos screenPosition() { return worldPosition; }

    @Override
    public void writeScreenOpeningData(ServerPlayer player, FriendlyByteBuf buffer) { buffer.writeBlockPos(worldPosition); }

    @Override
    public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new GelDispenserScreenHandler(id, inventory, this); }
}
