/*
 * Holds a gel dispenser's settings, its active flag and its gel-kind choices, and decides which
 * kind it emits. The emitted kind is the base kind, meaning the explicit selection or else the
 * block's own kind. It switches to the alternate kind when the second input is enabled and the
 * block's sampled redstone mode is on. Each setter for the kind, the alternate kind and the second
 * input finishes through configure, which marks the entity dirty and syncs clients. Registration
 * with GelNetwork follows setLevel, clearRemoved and setRemoved. Only the fields written in
 * writeLaserNbt survive a save, and the public accumulator is not among them.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.GelDispenserBlock;
import net.draviria.justifylasers.gel.GelDispenserSettings;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.screen.GelDispenserScreenHandler;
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

public final class GelDispenserBlockEntity extends LaserBlockEntity implements LaserScreenFactory
{
    private GelDispenserSettings settings = GelDispenserSettings.DEFAULT;
    /**
     * A null value means there is no explicit choice, and baseKind falls back to the block's kind.
     */
    private GelKind selectedKind;
    /**
     * A null value means the alternate is the kind whose id follows the base kind's ordinal.
     */
    private GelKind alternateKind;
    private boolean secondInput = true;
    /**
     * Public and never saved, so it starts at 0.0 after every load.
     */
    public double accumulator;
    private boolean active;
    public boolean secondInput() { return this.secondInput; }
    public void secondInput(final boolean value)
    {
        this.secondInput = value;
        // configure is called with the unchanged settings only to mark the entity dirty and push a
        // client update.
        configure(this.settings);
    }
    /**
     * With a base kind of ordinal 2, the fallback alternate is GelKind.byId(3).
     */
    public GelKind alternateKind() { return this.alternateKind == null ? GelKind.byId(baseKind().ordinal() + 1) : this.alternateKind; }
    public void alternateKind(final GelKind kind)
    {
        this.alternateKind = kind;
        configure(this.settings);
    }
    public GelKind baseKind() { return this.selectedKind == null ? block().kind : this.selectedKind; }
    public boolean active() { return this.active; }
    public void active(final boolean value)
    {
        // Returning early on an unchanged value avoids needless dirty marks and block update
        // packets.
        if (this.active == value)
        {
            return;
        }
        this.active = value;
        this.setChanged();
        if (this.level != null)
        {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public GelDispenserBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModGels.DISPENSER_ENTITY, pos, state);
    }

    public Direction facing()
    {
        return this.getBlockState().getValue(GelDispenserBlock.FACING);
    }
    public GelDispenserBlock block() { return (GelDispenserBlock) this.getBlockState().getBlock(); }
    public int size() { return block().size(); }
    public Vec3 back() { return block().back(this.worldPosition, facing()); }
    /**
     * The outlet lies in front of the back point along facing, at 0.63 times the size (1.26 blocks
     * for size 2).
     */
    public Vec3 outlet() { return back().add(Vec3.atLowerCornerOf(facing().getUnitVec3i()).scale(size() * 0.63)); }
    public AABB getRenderBoundingBox()
    {
        return block().bounds(this.worldPosition, facing());
    }
    /**
     * Redstone is read on every call, so the emitted kind follows the mode input live. When
     * secondInput is false, the base kind is always returned.
     */
    public GelKind kind() { return this.secondInput && block().inputs(this.level, this.worldPosition, facing()).mode() ? alternateKind() : baseKind(); }
    public void kind(final GelKind kind)
    {
        // Null is rejected here because a null selectedKind already means falling back to the
        // block's kind.
        if (kind == null)
        {
            throw new IllegalArgumentException("Gel kind is required");
        }
        this.selectedKind = kind;
        configure(this.settings);
    }
    public GelDispenserSettings settings()
    {
        return this.settings;
    }
    public boolean powered()
    {
        // A null level counts as unpowered, and the block does the sampling from this position and
        // facing.
        return this.level != null && block().powered(this.level, this.worldPosition, facing());
    }


    public void configure(final GelDispenserSettings newSettings)
    {
        this.settings = newSettings;
        this.setChanged();
        if (this.level != null)
        {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void setLevel(final Level level)
    {
        super.setLevel(level);
        GelNetwork.register(level, this.worldPosition);
    }

    @Override
    public void clearRemoved()
    {
        super.clearRemoved();
        if (this.level != null)
        {
            GelNetwork.register(this.level, this.worldPosition);
        }
    }

    @Override
    public void setRemoved()
    {
        super.setRemoved();
        if (this.level != null)
        {
            GelNetwork.unregister(this.level, this.worldPosition);
        }
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inventory)
    {
        tag.put("Gel", this.settings.write());
        tag.putBoolean("Active", this.active);
        // The resolved kinds are saved rather than the raw fields, so after a save and load the
        // fallbacks become fixed selections and stop following the block's kind.
        tag.putInt("SelectedGel", baseKind().ordinal());
        tag.putInt("AlternateGel", alternateKind().ordinal());
        tag.putBoolean("SecondInput", this.secondInput);
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inventory)
    {
        this.settings = GelDispenserSettings.read(tag.getCompoundOrEmpty("Gel"));
        this.active = tag.getBooleanOr("Active", false);
        // An absent key leaves the field null so the fallback still applies. A present key is
        // mapped through GelKind.byId.
        this.selectedKind = tag.contains("SelectedGel") ? GelKind.byId(tag.getIntOr("SelectedGel", 0)) : null;
        this.alternateKind = tag.contains("AlternateGel") ? GelKind.byId(tag.getIntOr("AlternateGel", 0)) : null;
        // Defaults to true, the same as the field initializer, when the key is missing.
        this.secondInput = tag.getBooleanOr("SecondInput", true);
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
        return new GelDispenserScreenHandler(syncId, inventory, this);
    }
}
