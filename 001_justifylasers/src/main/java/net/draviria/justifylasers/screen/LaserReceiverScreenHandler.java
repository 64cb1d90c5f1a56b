/*
 * Mirrors three values of a laser receiver into menu data slots and lets a player step its colour
 * filter. The server instance reads the block state and block entity on every sync, while the
 * client instance has no receiver and holds a plain array that the synced values overwrite. The
 * base class's stillValid joins the creative-build permission with canConfigure here, and
 * clickMenuButton checks stillValid again before changing anything.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.LaserReceiverBlock;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Menu for a laser receiver: whether it is lit, by which colour, and the colour it answers to. */
public final class LaserReceiverScreenHandler extends PortalAuthoringScreenHandler {
    /** Data slot indices; FILTER is -1 for any colour. */
    public static final int LIT = 0, COLOR = 1, FILTER = 2;

    private final LaserReceiverBlockEntity receiver;
    private final ContainerData values;

    /**
     * Client-side constructor: the position is not used, and the null receiver makes values a
     * plain three-slot array.
     */
    public LaserReceiverScreenHandler(int id, Inventory inventory, BlockPos ignored) {
        this(id, inventory, (LaserReceiverBlockEntity) null);
    }

    public LaserReceiverScreenHandler(int id, Inventory inventory, LaserReceiverBlockEntity receiver) {
        super(ModPortals.PORTAL_LASER_RECEIVER_SCREEN, id);
        this.receiver = receiver;
        // The server copy computes each slot on demand, so the broadcastChanges after an edit
        // sends the new filter at once.
        this.values = receiver == null ? new SimpleContainerData(3) : new ContainerData() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public int get(int index) {
                return switch (index) {
                    case LIT -> receiver.getBlockState().getValue(LaserReceiverBlock.LIT) ? 1 : 0;
                    case COLOR -> receiver.getBlockState().getValue(LaserReceiverBlock.COLOR).ordinal();
                    // A null filter is sent as -1, which no ordinal can equal, so "any colour"
                    // cannot be mistaken for the first colour.
                    case FILTER -> receiver.filter() == null ? -1 : receiver.filter().ordinal();
                    default -> 0;
                };
            }

            // Writes are dropped because the live receiver is the only source of these values.
            @Override
            public void set(int index, int value) {}
        };
        addDataSlots(values);
    }

    public int value(int index) {
        return values.get(index);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    protected boolean canConfigure(Player player) {
        // On the client this always passes. On the server the receiver must still exist in the
        // player's level, be within 8 blocks (64 is 8 squared), and be the very instance at its
        // position, so a replaced block closes the menu.
        return receiver == null || (!receiver.isRemoved() && receiver.getLevel() == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(receiver.getBlockPos())) <= 64.0
                && player.level().getBlockEntity(receiver.getBlockPos()) == receiver);
    }

    /** Button 0 steps the colour filter. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Unlike the emitter menu, there is no lock or owner check. Any other button id is
        // refused, and so is the client instance.
        if (id != 0 || receiver == null || !player.isAlive() || player.isSpectator() || !player.mayBuild()
                || !stillValid(player) || !player.level().mayInteract(player, receiver.getBlockPos())) return false;
        receiver.cycleFilter();
        broadcastChanges();
        return true;
    }
}
