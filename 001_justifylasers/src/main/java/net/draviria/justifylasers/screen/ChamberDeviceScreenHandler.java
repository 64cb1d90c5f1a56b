/*
 * Backs the authoring menu for a chamber device. The server side reads fourteen integers live from
 * the block entity, and the client side holds a plain store filled through the menu's data slots,
 * seeded with the kind taken from the position token's x coordinate. Changes go through setting,
 * which acts only on the server and then broadcasts.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.ChamberDeviceBlock;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.chamber.ChamberDevice;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class ChamberDeviceScreenHandler extends PortalAuthoringScreenHandler {
    public static final int KIND = 0;
    private final ChamberDeviceBlockEntity device;
    private final ContainerData values;

    public ChamberDeviceScreenHandler(int id, Inventory inv, BlockPos token) {
        this(id, inv, (ChamberDeviceBlockEntity) null); values.set(KIND, token.getX());
    }

    public ChamberDeviceScreenHandler(int id, Inventory inv, ChamberDeviceBlockEntity device) {
        super(ModPortals.CHAMBER_DEVICE_SCREEN, id); this.device = device;
        values = device == null ? new SimpleContainerData(14) : new ContainerData() {
            public int getCount() { return 14; } public int get(int k) { return device.value(k); } public void set(int k, int v) {}
        };
        addDataSlots(values);
    }
    public int value(int key) { return values.get(key); }
    /**
     * The modulus is fixed at 3, so only the first three constants can be chosen; -1 maps to index
     * 2.
     */
    public ChamberDevice kind() { return ChamberDevice.values()[Math.floorMod(value(KIND), 3)]; }
    @Override protected boolean canConfigure(Player p) {
        return device == null || (!device.isRemoved() && device.getLevel() == p.level()
            && p.distanceToSqr(device.center()) <= 64 && p.level().getBlockEntity(device.getBlockPos()) == device);
    }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    public boolean setting(Player p, int key, String argument) {
        if (device == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
            || key < 1 || (key > 10 && key != 14) || argument.length() > 8) return false;
        // Refuses if any cell of the device denies interaction.
        for (BlockPos pos : ChamberDeviceBlock.cells(device.getBlockPos(), device.getBlockState()))
            if (!p.level().mayInteract(p, pos)) return false;
        try {
            int v = Integer.parseInt(argument); device.setting(key, v); broadcastChanges(); return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }
}
