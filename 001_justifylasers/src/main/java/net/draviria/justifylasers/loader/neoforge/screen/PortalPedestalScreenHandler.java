/*
 * Synchronizes nine values of a portal pedestal block entity to its menu and applies button or
 * text edits back to the pedestal. The server constructor reads the block entity live on each
 * sync. The client constructor gets only a position, has no pedestal, and stores whatever the
 * server sends. setting changes one value and broadcasts, so the client copy updates.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Nine synchronized pedestal values. Changes are applied to the pedestal block entity. */
public final class PortalPedestalScreenHandler extends PortalAuthoringScreenHandler {
    private final PortalPedestalBlockEntity pedestal;
    private final ContainerData properties;

    /**
     * Client-side constructor: the position is not used and the pedestal stays null.
     */
    public PortalPedestalScreenHandler(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, (PortalPedestalBlockEntity) null);
    }

    public PortalPedestalScreenHandler(int id, Inventory inventory, PortalPedestalBlockEntity pedestal) {
        super(ModPortals.PEDESTAL_SCREEN, id);
        this.pedestal = pedestal;
        properties = pedestal == null ? new SimpleContainerData(9) : new ContainerData() {
            @Override public int getCount() { return 9; }
            @Override public void set(int i, int v) {}
            // Slots: 0 interval, 1 redstone, 2 orange, 3 enabled, 4 remaining, 5 whether a gun is
            // held, 6 facing as a 3D data value, 7 second input, 8 paint gun; booleans are sent as
            // 0 or 1.
            @Override public int get(int i) { return switch (i) {
                case 0 -> pedestal.interval();
                case 1 -> pedestal.redstone();
                case 2 -> pedestal.orange() ? 1 : 0;
                case 3 -> pedestal.enabled() ? 1 : 0;
                case 4 -> pedestal.remaining();
                case 5 -> pedestal.gun().isEmpty() ? 0 : 1;
                case 6 -> pedestal.facing().get3DDataValue();
                case 7 -> pedestal.secondInput() ? 1 : 0;
                case 8 -> pedestal.paintGun() ? 1 : 0;
                default -> 0; }; }
        };
        addDataSlots(properties);
    }

    public int value(int i) { return properties.get(i); }

    @Override
    protected boolean canConfigure(Player p) {
        // A null pedestal on the client always passes. Otherwise the block entity must not be
        // removed, must be in the player's level and within 8 blocks of its centre (64 is 8
        // squared), and must still be the one at its position.
        return pedestal == null || !pedestal.isRemoved() && pedestal.getLevel() == p.level()
                && p.distanceToSqr(Vec3.atCenterOf(pedestal.getBlockPos())) <= 64.0
                && p.level().getBlockEntity(pedestal.getBlockPos()) == pedestal;
    }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player p, int id) { return setting(p, id, ""); }

    public boolean setting(Player p, int id, String argument) {
        if (pedestal == null || !p.isAlive() || p.isSpectator() || !p.mayBuild()
                || !stillValid(p) || !p.level().mayInteract(p, pedestal.getBlockPos())) {
            return false;
        }
        // Id 4 toggles the second input directly rather than through configure.
        if (id == 4) {
            pedestal.secondInput(!pedestal.secondInput());
            broadcastChanges();
            return true;
        }
        // Ids 0 to 3 change one of four values and pass all four to configure. A parse failure, or
        // an IllegalArgumentException from configure, returns false with nothing broadcast.
        int interval = pedestal.interval(), redstone = pedestal.redstone();
        boolean orange = pedestal.orange(), enabled = pedestal.enabled();
        try {
            switch (id) {
                case 0 -> interval = Integer.parseInt(argument);
                // Redstone cycles 0, 1, 2, then back to 0.
                case 1 -> redstone = (redstone + 1) % 3;
                case 2 -> orange = !orange;
                case 3 -> enabled = !enabled;
                default -> { return false; }
            }
            pedestal.configure(interval, redstone, orange, enabled);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        broadcastChanges();
        return true;
    }
}
