/*
 * Backs an authoring menu for a chamber decor block. On the server it exposes ten integers read
 * live from the block entity, and on the client a plain store receives them through the menu's
 * data slots. The client copy is built from a position token, while edits go through setting,
 * which works only on the server and broadcasts the changed values afterward.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.ChamberDecorBlock;
import net.draviria.justifylasers.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.chamber.ChamberDecor;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Server-validated authoring controls for local Aperture-style chamber decor. */
public final class ChamberDecorScreenHandler extends PortalAuthoringScreenHandler {
    public static final int KIND = 0;
    /**
     * Null on the client side, which makes canConfigure always pass and setting always refuse.
     */
    private final ChamberDecorBlockEntity device;
    private final ContainerData values;

    public ChamberDecorScreenHandler(int id, Inventory inv, BlockPos token) {
        this(id, inv, (ChamberDecorBlockEntity) null);
        // the opening position's x coordinate carries the decor kind on the client
        values.set(KIND, token.getX());
    }

    public ChamberDecorScreenHandler(int id, Inventory inv, ChamberDecorBlockEntity device) {
        super(ModPortals.CHAMBER_DECOR_SCREEN, id);
        this.device = device;
        // Writes are dropped on the server because each read goes straight to device.value.
        values = device == null ? new SimpleContainerData(10) : new ContainerData() {
            public int getCount() { return 10; }
            public int get(int k) { return device.value(k); }
            public void set(int k, int v) {}
        };
        addDataSlots(values);
    }

    public int value(int key) { return values.get(key); }
    public ChamberDecor kind() {
        // floorMod keeps any synced number inside the enum, so a value of -1 selects the last
        // constant instead of throwing.
        return ChamberDecor.values()[Math.floorMod(value(KIND), ChamberDecor.values().length)];
    }
    @Override protected boolean canConfigure(Player p) {
        // 64 is the squared distance, so the player must be within 8 blocks of the block's centre;
        // the final check rejects a block entity that has been replaced at the same position.
        return device == null || (!device.isRemoved() && device.getLevel() == p.level()
                && p.distanceToSqr(Vec3.atCenterOf(device.getBlockPos())) <= 64
                && p.level().getBlockEntity(device.getBlockPos()) == device);
    }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    public boolean setting(Player p, int key, String argument) {
        if (device == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
                || key < 1 || key > 9 || key == 5 || argument.length() > 4) return false;
        // Every cell the decor covers must allow interaction, not only the anchor position.
        for (BlockPos pos : ChamberDecorBlock.cells(device.getBlockPos(),
                device.getBlockState())) if (!p.level().mayInteract(p, pos)) return false;
        try {
            device.setting(key, Integer.parseInt(argument));
            broadcastChanges(); return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }
}
