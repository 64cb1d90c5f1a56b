/*
 * Backs the funnel configuration screen on both ends of a menu. On the server it wraps a
 * FunnelBlockEntity, exposes fourteen live integers through a ContainerData that addDataSlots
 * keeps synced to the client, and turns button ids or text arguments into a new FunnelSettings via
 * setting(). On the client the block entity is null, the synced values land in a plain buffer read
 * through value(), and setting() always returns false.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSettings;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSignals;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FunnelScreenHandler extends PortalAuthoringScreenHandler {
    private final FunnelBlockEntity funnel;

    /**
     * Index map shared by both sides: keys 0 to 13 follow the switch in the server-side get below,
     * so the screen must read value(key) with the same numbers.
     */
    private final net.minecraft.world.inventory.ContainerData values;

    /**
     * Client-side constructor: the position is ignored and no block entity is attached, which
     * selects the plain buffer and makes setting() refuse every change.
     */
    public FunnelScreenHandler(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (FunnelBlockEntity) null);
    }

    public FunnelScreenHandler(int id, Inventory inv, FunnelBlockEntity be) {
        super(ModPortals.FUNNEL_SCREEN, id);
        this.funnel = be;
        // Server side reads live from the block entity; the client side receives the values into a plain buffer.
        this.values = be == null ? new net.minecraft.world.inventory.SimpleContainerData(14) :
                new net.minecraft.world.inventory.ContainerData() {
                    @Override
                    public int getCount() {
                        return 14;
                    }

                    @Override
                    public void set(int key, int newValue) {
                    }

                    // Recomputed on every read, so each sync sends the block entity's current
                    // state; booleans travel as 1 or 0 and the input mode as its ordinal.
                    @Override
                    public int get(int key) {
                        var current = be.settings();
                        FunnelSignals signals = be.signals();
                        return switch (key) {
                            case 0 -> current.length();
                            case 1 -> current.speed();
                            case 2 -> current.enabled() ? 1 : 0;
                            case 3 -> current.redstone();
                            case 4 -> current.reversed() ? 1 : 0;
                            case 5 -> current.reverseWithSignal() ? 1 : 0;
                            case 6 -> signals.shared() ? 1 : 0;
                            // Reported as active only when the settings say so for the current
                            // signals and the block entity also reports itself complete.
                            case 7 -> current.active(signals) && be.complete() ? 1 : 0;
                            case 8 -> current.reverse(signals) ? 1 : 0;
                            case 9 -> current.inputMode().ordinal();
                            case 10 -> signals.enable() ? 1 : 0;
                            case 11 -> signals.reverse() ? 1 : 0;
                            case 12 -> be.inputs().count();
                            case 13 -> be.inputs().mask();
                            default -> 0;
                        };
                    }
                };
        this.addDataSlots(this.values);
    }

    /**
     * On the client this returns the last synced value; on the server it reads straight from the
     * block entity.
     */
    public int value(int key) {
        return this.values.get(key);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * A null funnel is the client copy and passes. Otherwise the block entity must still be
     * loaded, in the player's level, within 8 blocks (64 is the squared distance) of its centre,
     * and still be the one stored at its position, so a replaced block is rejected.
     */
    @Override
    protected boolean canConfigure(Player player) {
        return this.funnel == null || !this.funnel.isRemoved() && this.funnel.getLevel() == player.level() &&
                player.distanceToSqr(Vec3.atCenterOf(this.funnel.getBlockPos())) <= 64.0 &&
                player.level().getBlockEntity(this.funnel.getBlockPos()) == this.funnel;
    }

    /**
     * Buttons carry no text, so ids 0 and 1, which parse a number, fail here and return false;
     * those need setting() with an argument.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        return this.setting(player, id, "");
    }

    public boolean setting(Player player, int id, String argument) {
        // Every change needs a server-side funnel and a living, non-spectating player allowed to
        // build and interact at its position.
        if (this.funnel == null || !player.isAlive() || player.isSpectator() || !player.mayBuild() ||
                !this.stillValid(player) || !player.level().mayInteract(player, this.funnel.getBlockPos())) {
            return false;
        }
        var current = this.funnel.settings();
        try {
            // Each id rebuilds the settings with one field changed; the others are copied from the
            // current settings.
            current = switch (id) {
                case 0 -> new FunnelSettings(Integer.parseInt(argument), current.speed(), current.enabled(),
                        current.redstone(), current.reversed(), current.reverseWithSignal(), current.inputMode());
                case 1 -> new FunnelSettings(current.length(), Integer.parseInt(argument), current.enabled(),
                        current.redstone(), current.reversed(), current.reverseWithSignal(), current.inputMode());
                case 2 -> new FunnelSettings(current.length(), current.speed(), !current.enabled(),
                        current.redstone(), current.reversed(), current.reverseWithSignal(), current.inputMode());
                // Cycles the redstone mode through 0, 1, 2: for example 2 becomes (2 + 1) % 3 = 0.
                case 3 -> new FunnelSettings(current.length(), current.speed(), current.enabled(),
                        (current.redstone() + 1) % 3, current.reversed(), current.reverseWithSignal(), current.inputMode());
                case 4 -> new FunnelSettings(current.length(), current.speed(), current.enabled(),
                        current.redstone(), !current.reversed(), current.reverseWithSignal(), current.inputMode());
                case 5 -> new FunnelSettings(current.length(), current.speed(), current.enabled(),
                        current.redstone(), current.reversed(), !current.reverseWithSignal(), current.inputMode());
                case 6 -> net.draviria.justifylasers.loader.neoforge.funnel.FunnelSettings.DEFAULT;
                // Any input mode other than SHARED switches to SHARED, and SHARED switches to
                // DUAL.
                case 7 -> new FunnelSettings(current.length(), current.speed(), current.enabled(), current.redstone(),
                        current.reversed(), current.reverseWithSignal(), current.inputMode() == FunnelSettings.InputMode.SHARED ?
                        FunnelSettings.InputMode.DUAL : FunnelSettings.InputMode.SHARED);
                default -> null;
            };
        } catch (IllegalArgumentException invalid) {
            // Reached when the argument is not an integer (NumberFormatException is an
            // IllegalArgumentException) or when building the settings throws one.
            return false;
        }
        // Unknown ids fall to the default branch and change nothing.
        if (current == null) {
            return false;
        }
        this.funnel.configure(current);
        // Pushes the new values to listening clients right away rather than waiting for the next
        // sync.
        this.broadcastChanges();
        return true;
    }
}
