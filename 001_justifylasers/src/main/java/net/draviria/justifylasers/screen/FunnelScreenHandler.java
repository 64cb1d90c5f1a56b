/*
 * Backs the funnel authoring menu. On the server, fourteen synced integers are computed on each
 * read from the settings record, the current signals, and the block entity's inputs and
 * completeness, and on the client a plain store receives them. Button clicks and text edits both
 * reach setting, which checks liveness, build rights and interaction on the funnel's own position,
 * then swaps in a settings record with one field changed and broadcasts. Ids 0 to 5 reuse the slot
 * constants, while 6 and 7 mean reset and input-mode swap even though slots 6 and 7 are SHARED and
 * ACTIVE.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.funnel.FunnelSettings;
import net.draviria.justifylasers.funnel.FunnelSignals;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FunnelScreenHandler extends PortalAuthoringScreenHandler {
    public static final int LENGTH = 0, SPEED = 1, ENABLED = 2, REDSTONE = 3, REVERSED = 4,
        REVERSE_WITH_SIGNAL = 5, SHARED = 6, ACTIVE = 7, REVERSE = 8,
        INPUT_MODE = 9, ENABLE_INPUT = 10, REVERSE_INPUT = 11, INPUT_COUNT = 12,
        INPUT_MASK = 13;

    private final FunnelBlockEntity funnel;
    private final ContainerData values;

    /**
     * The client constructor ignores the position; values arrive through data-slot sync.
     */
    public FunnelScreenHandler(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (FunnelBlockEntity) null);
    }

    public FunnelScreenHandler(int id, Inventory inv, FunnelBlockEntity be) {
        super(ModPortals.FUNNEL_SCREEN, id);
        this.funnel = be;
        // The server view drops writes because each read recomputes the value from the block
        // entity.
        this.values = be == null ? new SimpleContainerData(14) : new ContainerData() {
            public int getCount() { return 14; }
            public int get(int k) {
                FunnelSettings s = be.settings();
                FunnelSignals input = be.signals();
                return switch (k) {
                    case LENGTH -> s.length();
                    case SPEED -> s.speed();
                    case ENABLED -> s.enabled() ? 1 : 0;
                    case REDSTONE -> s.redstone();
                    case REVERSED -> s.reversed() ? 1 : 0;
                    case REVERSE_WITH_SIGNAL -> s.reverseWithSignal() ? 1 : 0;
                    case SHARED -> input.shared() ? 1 : 0;
                    // ACTIVE is 1 only when the signals enable the funnel and the block entity
                    // reports itself complete.
                    case ACTIVE -> s.active(input) && be.complete() ? 1 : 0;
                    // REVERSE is the effective direction from the settings and live signals,
                    // unlike REVERSED, which is the stored flag.
                    case REVERSE -> s.reverse(input) ? 1 : 0;
                    case INPUT_MODE -> s.inputMode().ordinal();
                    case ENABLE_INPUT -> input.enable() ? 1 : 0;
                    case REVERSE_INPUT -> input.reverse() ? 1 : 0;
                    case INPUT_COUNT -> be.inputs().count();
                    case INPUT_MASK -> be.inputs().mask();
                    default -> 0;
                };
            }
            public void set(int k, int v) {}
        };
        addDataSlots(values);
    }

    public int value(int key) { return values.get(key); }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override protected boolean canConfigure(Player player) {
        return funnel == null || (!funnel.isRemoved()
            && funnel.getLevel() == player.level()
            && player.distanceToSqr(Vec3.atCenterOf(funnel.getBlockPos())) <= 64
            && player.level().getBlockEntity(funnel.getBlockPos()) == funnel);
    }

    @Override public boolean clickMenuButton(Player player, int id) {
        // An empty argument makes LENGTH and SPEED fail to parse, so those two only change through
        // setting with text.
        return setting(player, id, "");
    }

    public boolean setting(Player player, int id, String argument) {
        if (funnel == null || !player.isAlive() || player.isSpectator()
            || !player.mayBuild() || !stillValid(player)
            || !player.level().mayInteract(player, funnel.getBlockPos())) return false;
        FunnelSettings s = funnel.settings();
        FunnelSettings next;
        try {
            next = switch (id) {
                case LENGTH -> new FunnelSettings(Integer.parseInt(argument), s.speed(), s.enabled(), s.redstone(),
                    s.reversed(), s.reverseWithSignal(), s.inputMode());
                case SPEED -> new FunnelSettings(s.length(), Integer.parseInt(argument), s.enabled(), s.redstone(),
                    s.reversed(), s.reverseWithSignal(), s.inputMode());
                case ENABLED -> new FunnelSettings(s.length(), s.speed(), !s.enabled(), s.redstone(),
                    s.reversed(), s.reverseWithSignal(), s.inputMode());
                case REDSTONE -> new FunnelSettings(s.length(), s.speed(), s.enabled(),
                    (s.redstone() + 1) % 3,
                    s.reversed(), s.reverseWithSignal(), s.inputMode());
                case REVERSED -> new FunnelSettings(s.length(), s.speed(), s.enabled(), s.redstone(), !s.reversed(),
                    s.reverseWithSignal(), s.inputMode());
                case REVERSE_WITH_SIGNAL -> new FunnelSettings(s.length(), s.speed(), s.enabled(),
                    s.redstone(), s.reversed(), !s.reverseWithSignal(), s.inputMode());
                // Replaces every field with the default record.
                case 6 -> FunnelSettings.DEFAULT;
                case 7 -> new FunnelSettings(s.length(), s.speed(), s.enabled(),
                    s.redstone(), s.reversed(), s.reverseWithSignal(),
                    s.inputMode() == FunnelSettings.InputMode.SHARED
                        ? FunnelSettings.InputMode.DUAL : FunnelSettings.InputMode.SHARED);
                default -> null;
            };
        } catch (IllegalArgumentException ignored) { return false; }
        // Unknown ids give null and are refused before configure.
        if (next == null) return false;
        funnel.configure(next);
        broadcastChanges();
        return true;
    }
}
