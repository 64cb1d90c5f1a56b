/*
 * Serves the configuration menu of a turret factory block entity. On the server the menu wraps the
 * device and exposes four of its values as live data slots, and on the client the token
 * constructor builds a device-less copy that those slots fill. setting() takes a one-character
 * numeric argument for a few keys, but only while the player stays near the still-present device
 * and may interact with every part of the multiblock.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.TurretFactoryBlock;
import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TurretFactoryScreenHandler extends PortalAuthoringScreenHandler {
    private final TurretFactoryBlockEntity device;
    private final ContainerData values;

    public TurretFactoryScreenHandler(int id, Inventory inv, @SuppressWarnings("unused") BlockPos token) {
        // The client has no device here, so its four values come only from synced data slots.
        this(id, inv, (TurretFactoryBlockEntity) null);
    }

    public TurretFactoryScreenHandler(int id, Inventory inv, TurretFactoryBlockEntity device) {
        super(ModPortals.TURRET_FACTORY_SCREEN, id);
        this.device = device;
        values = device == null ? new SimpleContainerData(4) : new ContainerData() {
            @Override
            public int getCount() { return 4; }
            @Override
            public int get(int k) { return device.value(k); }
            @Override
            public void set(int k, int v) {}
        };
        addDataSlots(values);
    }

    public int value(int key) {
        return values.get(key);
    }

    @Override
    protected boolean canConfigure(Player p) {
        // A null device, which occurs only on the client, always passes. On the server the device
        // must be in the player's level, within 10 blocks (100 squared), and still the block
        // entity at its position.
        return device == null || !device.isRemoved() && device.getLevel() == p.level()
                && p.distanceToSqr(Vec3.atCenterOf(device.getBlockPos())) <= 100.0 && p.level().getBlockEntity(device.getBlockPos()) == device;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int slot) {
        return ItemStack.EMPTY;
    }

    public boolean setting(Player p, int key, String argument) {
        // Only keys 0, 1 and 3 are accepted, and the argument must be exactly one character, so
        // "7" passes while "-1" or "12" is rejected before parsing.
        if (device == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
                || !(key == 0 || key == 1 || key == 3)
                || argument.length() != 1) {
            return false;
        }
        BlockState state = device.getBlockState();
        TurretFactoryBlock block = (TurretFactoryBlock) state.getBlock();
        // Every part position of the multiblock, found from the facing, must allow interaction;
        // one blocked part rejects the whole change.
        for (int i = 0; i < block.parts(); i++) {
            if (!p.level().mayInteract(p, block.part(device.getBlockPos(), state.getValue(TurretFactoryBlock.FACING), i))) {
                return false;
            }
        }
        try {
            device.setting(key, Integer.parseInt(argument));
            broadcastChanges();
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
