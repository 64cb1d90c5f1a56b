/*
 * Backs the floor button authoring menu. On the server it reads eight synced integers from the
 * settings record plus the live pressed state and output, and on the client it mirrors them into a
 * plain store. setting accepts ids 0 to 5, rebuilds the settings record with only the chosen field
 * changed, applies it to the button and broadcasts.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.button.FloorButtonSettings;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class FloorButtonScreenHandler extends PortalAuthoringScreenHandler {
    /**
     * Slots 6 and 7 are read-only live state; setting refuses those ids.
     */
    public static final int MODE = 0, ENABLED = 1, INVERTED = 2, SOUNDS = 3,
        STRENGTH = 4, RELEASE_TICKS = 5, PRESSED = 6, OUTPUT = 7;

    private final FloorButtonBlockEntity button;
    private final ContainerData values;

    public FloorButtonScreenHandler(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (FloorButtonBlockEntity) null);
    }

    public FloorButtonScreenHandler(int id, Inventory inv, FloorButtonBlockEntity be) {
        super(ModPortals.FLOOR_BUTTON_SCREEN, id);
        this.button = be;
        this.values = be == null ? new SimpleContainerData(8) : new ContainerData() {
            public int getCount() { return 8; }
            public int get(int k) {
                FloorButtonSettings s = be.settings();
                return switch (k) {
                    case MODE -> s.mode();
                    case ENABLED -> s.enabled() ? 1 : 0;
                    case INVERTED -> s.inverted() ? 1 : 0;
                    case SOUNDS -> s.sounds() ? 1 : 0;
                    case STRENGTH -> s.strength();
                    case RELEASE_TICKS -> s.releaseTicks();
                    // Pressed and output come from the block entity, not the settings, so they
                    // change without any edit.
                    case PRESSED -> be.pressed() ? 1 : 0;
                    case OUTPUT -> be.output();
                    default -> 0;
                };
            }
            public void set(int k, int v) {}
        };
        addDataSlots(values);
    }

    public int value(int k) { return values.get(k); }
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    @Override protected boolean canConfigure(Player player) {
        // Requires the player within 8 blocks of the button centre, 64 being the squared distance,
        // and the same block entity still at its position.
        return button == null || (!button.isRemoved() && button.getLevel() == player.level()
            && player.distanceToSqr(button.center()) <= 64
            && player.level().getBlockEntity(button.getBlockPos()) == button);
    }

    public boolean setting(Player player, int id, String argument) {
        if (button == null || !player.isAlive() || player.isSpectator() || !player.mayBuild()
            || !stillValid(player) || !player.level().mayInteract(player, button.getBlockPos())
            || id < MODE || id > RELEASE_TICKS) return false;
        FloorButtonSettings s = button.settings();
        try {
            // The record takes enabled before mode and strength, an order that differs from the
            // slot indices, so each argument keeps its own id test.
            FloorButtonSettings next = new FloorButtonSettings(
                id == ENABLED ? !s.enabled() : s.enabled(),
                id == MODE ? (s.mode() + 1) % 3 : s.mode(),
                id == STRENGTH ? Integer.parseInt(argument) : s.strength(),
                id == RELEASE_TICKS ? Integer.parseInt(argument) : s.releaseTicks(),
                id == INVERTED ? !s.inverted() : s.inverted(),
                id == SOUNDS ? !s.sounds() : s.sounds());
            button.configure(next);
            broadcastChanges();
            return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }
}
