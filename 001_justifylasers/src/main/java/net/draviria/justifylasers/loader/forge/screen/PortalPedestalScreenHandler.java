/*
 * Shows and edits one portal pedestal block entity. On the server, nine slots are read live from
 * the pedestal's accessors and its facing. The client menu has no pedestal and holds a
 * SimpleContainerData filled by sync. setting handles numbered actions: id 4 toggles the second
 * input directly. Ids 0 to 3 each change one of four configurable values, keep the other three,
 * and pass all four to configure in a single call.
 */
package net.draviria.justifylasers.loader.forge.screen;

import net.draviria.justifylasers.loader.forge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class PortalPedestalScreenHandler extends PortalAuthoringScreenHandler {
    private final PortalPedestalBlockEntity pedestal;
    private final ContainerData properties;

    /**
     * The position is ignored and the pedestal is null, so the slots only receive synced values
     * and setting always returns false.
     */
    public PortalPedestalScreenHandler(int id, Inventory inventory, BlockPos pos) { this(id, inventory, (PortalPedestalBlockEntity) null); }

    public PortalPedestalScreenHandler(int id, Inventory inventory, PortalPedestalBlockEntity pedestal) {
        super(ModPortals.PEDESTAL_SCREEN, id);
        this.pedestal = pedestal;
        // Server slots ignore writes and recompute from the pedestal on every get.
        properties = pedestal == null ? new SimpleContainerData(9) : new ContainerData() {
            @Override public int getCount() { return 9; }
            @Override public void set(int i, int value) {}

            @Override public int get(int i) {
                return switch (i) {
                    case 0 -> pedestal.interval();
                    case 1 -> pedestal.redstone();
                    case 2 -> pedestal.orange() ? 1 : 0;
                    case 3 -> pedestal.enabled() ? 1 : 0;
                    case 4 -> pedestal.remaining();
                    case 5 -> pedestal.gun().isEmpty() ? 0 : 1;
                    case 6 -> pedestal.facing().get3DDataValue();
                    case 7 -> pedestal.secondInput() ? 1 : 0;
                    case 8 -> pedestal.paintGun() ? 1 : 0;
                    default -> 0;
                };
            }
        };
        addDataSlots(properties);
    }

    public int value(int index) { return properties.get(index); }

    /**
     * The same loaded, same-level, 8-block and same-block-entity checks as the bridge menu,
     * without an independence requirement.
     */
    @Override protected boolean canConfigure(Player player) {
        return pedestal == null || (
            !pedestal.isRemoved() && pedestal.getLevel() == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(pedestal.getBlockPos())) <= 64.0
                && player.level().getBlockEntity(pedestal.getBlockPos()) == pedestal
        );
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * With an empty argument, id 0 fails parseInt, so only ids 1 to 4 work as buttons.
     */
    @Override public boolean clickMenuButton(Player player, int id) { return setting(player, id, ""); }

    public boolean setting(Player player, int id, String argument) {
        if (pedestal == null || !player.isAlive() || player.isSpectator() || !player.mayBuild()
            || !stillValid(player) || !player.level().mayInteract(player, pedestal.getBlockPos())) {
            return false;
        }
        // The second-input toggle bypasses configure and leaves the other four values untouched.
        if (id == 4) { pedestal.secondInput(!pedestal.secondInput()); broadcastChanges(); return true; }
        // Configuration reads existing state first, allowing one transition to preserve all
        // settings not represented by the clicked element.
        int interval = pedestal.interval();
        int redstone = pedestal.redstone();
        boolean orange = pedestal.orange();
        boolean enabled = pedestal.enabled();
        try {
            switch (id) {
                case 0 -> interval = Integer.parseInt(argument);
                // Redstone mode cycles 0, 1, 2 and back to 0.
                case 1 -> redstone = (redstone + 1) % 3;
                case 2 -> orange = !orange;
                case 3 -> enabled = !enabled;
                default -> { return false; }
            }
            // configure runs inside the try block, so an IllegalArgumentException it throws also
            // returns false, and nothing is broadcast.
            pedestal.configure(interval, redstone, orange, enabled);
        } catch (IllegalArgumentException invalid) { return false; }
        broadcastChanges();
        return true;
    }
}
