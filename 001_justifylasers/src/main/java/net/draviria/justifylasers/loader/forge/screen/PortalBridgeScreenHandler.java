/*
 * Lets a player view and edit one light bridge block entity. On the server, a live ContainerData
 * reads the bridge's settings and its block-state values into eleven integer slots, which
 * data-slot sync copies to the client. The client menu has no bridge and holds a plain
 * SimpleContainerData. Edits arrive as numbered actions through setting, and buttons pass an empty
 * argument. Each action builds a new settings record or cycles one block-state property, writes
 * the block state if it changed, then configures the bridge and broadcasts.
 */
package net.draviria.justifylasers.loader.forge.screen;

import net.draviria.justifylasers.loader.forge.block.LightBridgeBlock;
import net.draviria.justifylasers.loader.forge.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.loader.forge.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class PortalBridgeScreenHandler extends PortalAuthoringScreenHandler {
    /**
     * Number of synced slots; it must cover cases 0 to 10 in get below.
     */
    private static final int COUNT = 11;

    private final LightBridgeBlockEntity bridge;
    private final ContainerData properties;

    /**
     * The position is ignored and the bridge is null, so the slots only receive synced values and
     * setting always returns false.
     */
    public PortalBridgeScreenHandler(int id, Inventory inventory, BlockPos pos) { this(id, inventory, (LightBridgeBlockEntity) null); }

    public PortalBridgeScreenHandler(int id, Inventory inventory, LightBridgeBlockEntity bridge) {
        super(ModPortals.BRIDGE_SCREEN, id);
        this.bridge = bridge;
        // Server slots ignore writes and recompute each value from the bridge on every get.
        properties = bridge == null ? new SimpleContainerData(COUNT) : new ContainerData() {
            @Override public int getCount() { return COUNT; }
            @Override public void set(int i, int value) {}

            @Override public int get(int i) {
                var settings = bridge.settings();
                return switch (i) {
                    case 0 -> settings.length();
                    // Each colour channel gets its own slot: for rgb 0x12AB34, slots 1, 2 and 3
                    // hold 18, 171 and 52.
                    case 1 -> (settings.rgb() >> 16) & 0xff;
                    case 2 -> (settings.rgb() >> 8) & 0xff;
                    case 3 -> settings.rgb() & 0xff;
                    case 4 -> settings.enabled() ? 1 : 0;
                    case 5 -> settings.redstone();
                    case 6 -> bridge.facing().get3DDataValue();
                    case 7 -> bridge.mount().get3DDataValue();
                    case 8 -> bridge.rotation();
                    case 9 -> bridge.rolled() ? 1 : 0;
                    // Only whether the independent length is positive is exposed, not the length
                    // itself.
                    case 10 -> bridge.independentLength() > 0 ? 1 : 0;
                    default -> 0;
                };
            }
        };
        addDataSlots(properties);
    }

    public int value(int index) { return properties.get(index); }
    /**
     * Reassembles slots 1 to 3 into the 24-bit colour, the reverse of the split in get.
     */
    public int rgb() { return (value(1) << 16) | (value(2) << 8) | value(3); }

    /**
     * A null bridge (the client copy) passes. On the server the bridge must still be loaded,
     * independent and in the player's level. The player must be within 8 blocks of its centre (64
     * is the squared distance). The level must still hold this exact block entity at its position.
     */
    @Override protected boolean canConfigure(Player player) {
        return bridge == null || (
            !bridge.isRemoved() && bridge.independent() && bridge.getLevel() == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(bridge.getBlockPos())) <= 64.0
                && player.level().getBlockEntity(bridge.getBlockPos()) == bridge
        );
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * With an empty argument, id 0 fails parseInt and id 1 fails the hex check, so button clicks
     * only succeed for ids 2 to 8.
     */
    @Override public boolean clickMenuButton(Player player, int id) { return setting(player, id, ""); }

    public boolean setting(Player player, int id, String argument) {
        // Refuses on the client copy, for dead, spectating or non-building players, and when the
        // menu or the position is no longer usable.
        if (bridge == null || !player.isAlive() || player.isSpectator() || !player.mayBuild()
            || !stillValid(player) || !player.level().mayInteract(player, bridge.getBlockPos())) {
            return false;
        }
        var settings = bridge.settings();
        var state = bridge.getBlockState();
        try {
            switch (id) {
                // A non-numeric length throws NumberFormatException, which is an
                // IllegalArgumentException and is caught below.
                case 0 -> settings = new PortalBridgeSettings(Integer.parseInt(argument), settings.rgb(), settings.enabled(), settings.redstone());
                case 1 -> {
                    if (!argument.matches("[0-9a-fA-F]{6}")) return false;
                    settings = new PortalBridgeSettings(settings.length(), Integer.parseInt(argument, 16), settings.enabled(), settings.redstone());
                }
                case 2 -> settings = new PortalBridgeSettings(settings.length(), settings.rgb(), !settings.enabled(), settings.redstone());
                // Redstone mode cycles 0, 1, 2 and back to 0.
                case 3 -> settings = new PortalBridgeSettings(settings.length(), settings.rgb(), settings.enabled(), (settings.redstone() + 1) % 3);
                // Ids 4 to 7 change only the local state copy; it is written to the level after
                // the switch.
                case 4 -> state = state.cycle(LightBridgeBlock.FACING);
                case 5 -> state = state.cycle(LightBridgeBlock.MOUNT);
                case 6 -> state = state.cycle(LightBridgeBlock.ROTATION);
                case 7 -> state = state.cycle(LightBridgeBlock.ROLLED);
                // Resets only the settings record; facing, mount, rotation and roll stay as they
                // are.
                case 8 -> settings = PortalBridgeSettings.DEFAULT;
                default -> { return false; }
            }
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        // The level is written only when a property actually changed; flag 3 notifies neighbours
        // and sends the change to clients.
        if (!state.equals(bridge.getBlockState())) bridge.getLevel().setBlock(bridge.getBlockPos(), state, 3);
        bridge.configure(settings);
        // Pushes the new slot values so open screens update at once.
        broadcastChanges();
        return true;
    }
}
