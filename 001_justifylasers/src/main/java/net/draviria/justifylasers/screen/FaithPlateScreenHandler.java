/*
 * Backs the faith plate authoring menu. On the server, twelve synced integers are computed on each
 * read from the plate's settings record and live state, and on the client a plain store receives
 * them. setting builds a fresh settings record from the current one, changing only the field
 * chosen by id, and hands it to the plate before broadcasting.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.faith.FaithPlateSettings;
import net.draviria.justifylasers.faith.FaithTrajectory;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class FaithPlateScreenHandler extends PortalAuthoringScreenHandler {
    public static final int ENABLED = 0, REDSTONE = 1, FLIGHT_TICKS = 2, COOLDOWN = 3,
        FILTER = 4, X = 5, Y = 6, Z = 7, STATUS = 8, COOLDOWN_AMOUNT = 9,
        PREVIEW_TICKS = 10, HIGH_PRECISION = 11;

    private final FaithPlateBlockEntity plate;
    private final ContainerData values;

    /**
     * The client constructor ignores the position; all values arrive through data-slot sync.
     */
    public FaithPlateScreenHandler(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (FaithPlateBlockEntity) null);
    }

    public FaithPlateScreenHandler(int id, Inventory inv, FaithPlateBlockEntity be) {
        super(ModPortals.FAITH_PLATE_SCREEN, id);
        this.plate = be;
        this.values = be == null ? new SimpleContainerData(12) : new ContainerData() {
            public int getCount() { return 12; }
            public int get(int k) {
                FaithPlateSettings s = be.settings();
                return switch (k) {
                    case ENABLED -> s.enabled() ? 1 : 0;
                    case REDSTONE -> s.redstone();
                    case FLIGHT_TICKS -> s.flightTicks();
                    case COOLDOWN -> s.cooldown();
                    case FILTER -> s.filter();
                    case X -> s.x();
                    case Y -> s.y();
                    case Z -> s.z();
                    case STATUS -> be.status();
                    case COOLDOWN_AMOUNT -> be.cooldown();
                    // In high-precision mode the preview shows the tick count of the computed
                    // flight from half a block above the plate centre to its target, instead of
                    // the configured flight ticks.
                    case PREVIEW_TICKS -> s.highPrecision()
                        ? FaithTrajectory.flight(be.center().add(0, .5, 0), be.target(), s.flightTicks()).ticks()
                        : s.flightTicks();
                    case HIGH_PRECISION -> s.highPrecision() ? 1 : 0;
                    default -> 0;
                };
            }
            public void set(int k, int v) {}
        };
        addDataSlots(values);
    }
    public int value(int k) { return values.get(k); }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
    @Override protected boolean canConfigure(Player p) {
        return plate == null || (!plate.isRemoved() && plate.getLevel() == p.level()
            && p.distanceToSqr(plate.center()) <= 64 && p.level().getBlockEntity(plate.getBlockPos()) == plate);
    }

    public boolean setting(Player p, int id, String argument) {
        if (plate == null || !p.isAlive() || p.isSpectator() || !p.mayBuild() || !stillValid(p)
            || !p.level().mayInteract(p, plate.getBlockPos())) return false;
        FaithPlateSettings s = plate.settings();
        try {
            // Only ids 2, 3, 5, 6 and 7 read a number from the argument; toggles and cycles ignore
            // it, so they accept any string.
            int v = id >= FLIGHT_TICKS && id <= Z && id != FILTER ? Integer.parseInt(argument) : 0;
            // Redstone cycles 0, 1, 2 and back to 0, and the filter cycles through 0 to 3; id 8
            // flips high precision, though slot 8 reports status.
            FaithPlateSettings next = new FaithPlateSettings(
                id == ENABLED ? !s.enabled() : s.enabled(),
                id == REDSTONE ? (s.redstone() + 1) % 3 : s.redstone(),
                id == FLIGHT_TICKS ? v : s.flightTicks(), id == COOLDOWN ? v : s.cooldown(),
                id == FILTER ? (s.filter() + 1) % 4 : s.filter(),
                id == X ? v : s.x(), id == Y ? v : s.y(), id == Z ? v : s.z(),
                id == 8 ? !s.highPrecision() : s.highPrecision());
            // The range check comes after the record is built, so a constructor rejection also
            // returns false, and ids outside 0 to 8 never reach configure.
            if (id < 0 || id > 8) return false;
            plate.configure(next); broadcastChanges(); return true;
        } catch (IllegalArgumentException ex) { return false; }
    }
}
