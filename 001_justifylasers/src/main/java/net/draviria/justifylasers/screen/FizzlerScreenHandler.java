/*
 * Backs the fizzler authoring menu. The server side computes fourteen synced integers on each read
 * from the settings record, the current redstone signals, and the input and group information of
 * the block entity, while the client side holds a plain store filled by sync. Button clicks and
 * text edits both go through setting, which needs permission over every fizzler in the group,
 * replaces the settings record with one changed field and broadcasts. Setting ids follow their own
 * numbering and do not match the slot indices.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.fizzler.FizzlerSettings;
import net.draviria.justifylasers.fizzler.FizzlerSignals;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FizzlerScreenHandler extends PortalAuthoringScreenHandler {
    public static final int LENGTH = 0, ENABLED = 1, REDSTONE = 2, SHARED = 3, ACTIVE = 4,
        GROUP = 5, LETHAL = 6, CONFIGURED_LETHAL = 7, SWITCH = 8, INPUT_MODE = 9,
        ENABLE_INPUT = 10, SELECT_INPUT = 11, INPUT_COUNT = 12, INPUT_MASK = 13;

    private final FizzlerBlockEntity field;
    private final ContainerData values;

    public FizzlerScreenHandler(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (FizzlerBlockEntity) null);
    }

    public FizzlerScreenHandler(int id, Inventory inv, FizzlerBlockEntity be) {
        super(ModPortals.FIZZLER_SCREEN, id);
        this.field = be;
        this.values = be == null ? new SimpleContainerData(14) : new ContainerData() {
            public int getCount() { return 14; }
            public int get(int k) {
                FizzlerSettings s = be.settings();
                FizzlerSignals input = be.signals();
                return switch (k) {
                    case LENGTH -> s.length();
                    case ENABLED -> s.enabled() ? 1 : 0;
                    case REDSTONE -> s.redstone();
                    case SHARED -> input.shared() ? 1 : 0;
                    // ACTIVE and LETHAL are evaluated against the live signals, whereas
                    // CONFIGURED_LETHAL reports the stored flag alone.
                    case ACTIVE -> s.active(input) ? 1 : 0;
                    // Reports only how many block entities are in the group.
                    case GROUP -> be.group().size();
                    case LETHAL -> s.lethal(input) ? 1 : 0;
                    case CONFIGURED_LETHAL -> s.lethal() ? 1 : 0;
                    case SWITCH -> s.switchWithSignal() ? 1 : 0;
                    case INPUT_MODE -> s.inputMode().ordinal();
                    case ENABLE_INPUT -> input.enable() ? 1 : 0;
                    case SELECT_INPUT -> input.select() ? 1 : 0;
                    case INPUT_COUNT -> be.inputs().count();
                    case INPUT_MASK -> be.inputs().mask();
                    default -> 0;
                };
            }
            public void set(int k, int v) {}
        };
        addDataSlots(values);
    }

    public int value(int id) { return values.get(id); }
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    @Override protected boolean canConfigure(Player player) {
        return field == null || (!field.isRemoved() && field.getLevel() == player.level()
            && player.distanceToSqr(Vec3.atCenterOf(field.getBlockPos())) <= 64
            && player.level().getBlockEntity(field.getBlockPos()) == field);
    }
    /**
     * Buttons send an empty argument, so button id 0 fails to parse and returns false; length has
     * to come through setting with text.
     */
    @Override public boolean clickMenuButton(Player player, int id) { return setting(player, id, ""); }

    public boolean setting(Player player, int id, String argument) {
        if (field == null || !player.isAlive() || player.isSpectator() || !player.mayBuild()
            || !stillValid(player) || field.group().stream().anyMatch(b ->
            !player.level().mayInteract(player, b.getBlockPos()))) return false;
        FizzlerSettings s = field.settings();
        FizzlerSettings next;
        try {
            next = switch (id) {
                case 0 -> new FizzlerSettings(Integer.parseInt(argument), s.enabled(), s.redstone(),
                    s.lethal(), s.switchWithSignal(), s.inputMode());
                case 1 -> new FizzlerSettings(s.length(), !s.enabled(), s.redstone(),
                    s.lethal(), s.switchWithSignal(), s.inputMode());
                // Redstone cycles 0, 1, 2 and back to 0, so from 2 the next value is 0.
                case 2 -> new FizzlerSettings(s.length(), s.enabled(),
                    (s.redstone() + 1) % 3,
                    s.lethal(), s.switchWithSignal(), s.inputMode());
                // Id 3 resets every field to the default record rather than toggling one.
                case 3 -> FizzlerSettings.DEFAULT;
                case 4 -> new FizzlerSettings(s.length(), s.enabled(), s.redstone(),
                    !s.lethal(), s.switchWithSignal(), s.inputMode());
                case 5 -> new FizzlerSettings(s.length(), s.enabled(), s.redstone(),
                    s.lethal(), !s.switchWithSignal(), s.inputMode());
                case 6 -> new FizzlerSettings(s.length(), s.enabled(), s.redstone(),
                    s.lethal(), s.switchWithSignal(), s.inputMode() == FizzlerSettings.InputMode.SHARED
                    ? FizzlerSettings.InputMode.DUAL : FizzlerSettings.InputMode.SHARED);
                default -> null;
            };
        } catch (IllegalArgumentException invalid) { return false; }
        // Ids below 0 or above 6 fall to the default branch and are refused here.
        if (next == null) return false;
        field.configure(next); broadcastChanges(); return true;
    }
}
