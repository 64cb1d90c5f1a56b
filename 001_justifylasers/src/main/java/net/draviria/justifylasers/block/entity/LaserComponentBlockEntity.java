/*
 * Keeps the owner's UUID and a lock flag for laser devices, and saves them in NBT as "Owner" and
 * "Locked". Both setters call setChanged so that the new values are saved. canAccess combines the
 * two values with game-master permission.
 */
package net.draviria.justifylasers.block.entity;

import java.util.UUID;

import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A laser device with an owner. A locked device may only be broken or configured by its owner or
 * a game master.
 */
public abstract class LaserComponentBlockEntity extends LaserBlockEntity {
    /**
     * Null until owner(UUID) is called or a saved owner is read. While it is null, canAccess lets
     * every player in, even when the device is locked.
     */
    private UUID owner;
    private boolean locked;

    protected LaserComponentBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void owner(UUID value) {
        owner = value;
        setChanged();
    }

    public boolean locked() {
        return locked;
    }

    public void locked(boolean value) {
        locked = value;
        setChanged();
    }

    public boolean canAccess(ServerPlayer player) {
        // For example, a device that is locked and owned by player A refuses player B unless B has
        // game-master permission.
        return !locked || owner == null || owner.equals(player.getUUID())
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    @Override
    protected void writeLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        // The key is left out while there is no owner, and reading a missing key gives null back.
        if (owner != null) nbt.store("Owner", UUIDUtil.CODEC, owner);
        nbt.putBoolean("Locked", locked);
    }

    @Override
    protected void readLaserNbt(CompoundTag nbt, InventoryNbt inventory) {
        owner = nbt.read("Owner", UUIDUtil.CODEC).orElse(null);
        // A missing "Locked" key reads as unlocked.
        locked = nbt.getBooleanOr("Locked", false);
    }
}
