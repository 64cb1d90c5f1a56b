/*
 * Backs the gel dispenser configuration screen on both ends of a menu. On the server it wraps a
 * GelDispenserBlockEntity and exposes ten live integers through a ContainerData synced by
 * addDataSlots; on the client the block entity is null and the values arrive in a plain buffer
 * read through value(). setting() handles ids 6 to 8 by changing the block entity's gel kinds and
 * second-input flag directly, and ids 0 to 5 by building a new GelDispenserSettings, then
 * broadcasts the change.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.gel.GelDispenserSettings;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class GelDispenserScreenHandler extends PortalAuthoringScreenHandler {
    private final GelDispenserBlockEntity dispenser;

    private final net.minecraft.world.inventory.ContainerData values;

    /**
     * Client-side constructor: the position is ignored and no block entity is attached, so
     * setting() refuses every request.
     */
    public GelDispenserScreenHandler(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (GelDispenserBlockEntity) null);
    }

    public GelDispenserScreenHandler(int id, Inventory inv, GelDispenserBlockEntity be) {
        super(ModGels.DISPENSER_SCREEN, id);
        this.dispenser = be;
        // Server side reads live from the block entity; the client side receives the values into a plain buffer.
        this.values = be == null ? new net.minecraft.world.inventory.SimpleContainerData(10) :
                new net.minecraft.world.inventory.ContainerData() {
                    @Override
                    public int getCount() {
                        return 10;
                    }

                    @Override
                    public void set(int key, int newValue) {
                    }

                    // Read fresh on each sync; booleans travel as 1 or 0 and gel kinds as
                    // ordinals.
                    @Override
                    public int get(int key) {
                        var current = be.settings();
                        return switch (key) {
                            case 0 -> current.enabled() ? 1 : 0;
                            case 1 -> current.redstone();
                            case 2 -> current.rate();
                            case 3 -> current.speed();
                            case 4 -> current.spread();
                            // Whether the dispenser is running depends on both its settings and
                            // the block entity's current powered state.
                            case 5 -> current.active(be.powered()) ? 1 : 0;
                            case 6 -> be.baseKind().ordinal();
                            case 7 -> be.secondInput() ? 1 : 0;
                            case 8 -> be.alternateKind().ordinal();
                            case 9 -> be.kind().ordinal();
                            default -> 0;
                        };
                    }
                };
        this.addDataSlots(this.values);
    }

    public int value(int key) {
        return this.values.get(key);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * A null dispenser is the client copy and passes; otherwise the block entity must be loaded,
     * in the player's level, within 8 blocks of its centre (64 squared), and still be the one
     * stored at its position.
     */
    @Override
    protected boolean canConfigure(Player player) {
        return this.dispenser == null || !this.dispenser.isRemoved() && this.dispenser.getLevel() == player.level() &&
                player.distanceToSqr(Vec3.atCenterOf(this.dispenser.getBlockPos())) <= 64.0 &&
                player.level().getBlockEntity(this.dispenser.getBlockPos()) == this.dispenser;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        return this.setting(player, id, "");
    }

    public boolean setting(Player player, int id, String arg) {
        if (this.dispenser == null || !player.isAlive() || player.isSpectator() || !player.mayBuild() ||
                !this.stillValid(player) || !player.level().mayInteract(player, this.dispenser.getBlockPos())) {
            return false;
        }
        // Ids 6, 7 and 8 change block entity fields outside GelDispenserSettings, so they are
        // handled before the settings switch.
        if (id == 7) {
            this.dispenser.secondInput(!this.dispenser.secondInput());
            this.broadcastChanges();
            return true;
        }
        if (id == 8) {
            // Unlike id 6, no modulo is applied; GelKind.byId receives the next raw index, so
            // handling of the last kind rests on byId.
            this.dispenser.alternateKind(GelKind.byId(this.dispenser.alternateKind().ordinal() + 1));
            this.broadcastChanges();
            return true;
        }
        if (id == 6) {
            int next;
            try {
                // With no argument the base kind steps forward and wraps: if there were four
                // kinds, ordinal 3 gives (3 + 1) % 4 = 0. A given argument is taken as an explicit
                // ordinal.
                next = arg.isEmpty() ? (this.dispenser.baseKind().ordinal() + 1) % GelKind.values().length :
                        Integer.parseInt(arg);
            } catch (NumberFormatException e) {
                return false;
            }
            // Rejects an explicit ordinal outside the enum before it reaches byId.
            if (next < 0 || next >= GelKind.values().length) {
                return false;
            }
            this.dispenser.kind(GelKind.byId(next));
            this.broadcastChanges();
            return true;
        }
        var current = this.dispenser.settings();
        try {
            current = switch (id) {
                case 0 -> new GelDispenserSettings(!current.enabled(), current.redstone(),
                        current.rate(), current.speed(), current.spread());
                // Cycles redstone through 0, 1, 2, so 2 becomes 0.
                case 1 -> new GelDispenserSettings(current.enabled(), (current.redstone() + 1) % 3,
                        current.rate(), current.speed(), current.spread());
                case 2 -> new GelDispenserSettings(current.enabled(), current.redstone(),
                        Integer.parseInt(arg), current.speed(), current.spread());
                case 3 -> new GelDispenserSettings(current.enabled(), current.redstone(),
                        current.rate(), Integer.parseInt(arg), current.spread());
                case 4 -> new GelDispenserSettings(current.enabled(), current.redstone(),
                        current.rate(), current.speed(), Integer.parseInt(arg));
                case 5 -> net.draviria.justifylasers.gel.GelDispenserSettings.DEFAULT;
                default -> null;
            };
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (current == null) {
            return false;
        }
        // Only reached with a known id and valid settings; the new settings are handed to the
        // block entity and then broadcast.
        this.dispenser.configure(current);
        this.broadcastChanges();
        return true;
    }
}
