/*
 * Provides the menu for editing a light bridge block entity. On the server, an 11-entry read-only
 * ContainerData reads live values from the bridge, and the data slots sync them into plain storage
 * that the screen reads through value and rgb. The BlockPos constructor ignores its position and
 * builds a bridge-less menu, whose setting always refuses. Edits arrive through setting as an id
 * plus text; button clicks pass empty text. Each edit either rebuilds the settings record or
 * cycles one block state property, and then both are written back to the world.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.bridge.PortalBridgeSettings;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PortalBridgeScreenHandler extends PortalAuthoringScreenHandler {
	/**
	 * Number of synced slots. Each index is mapped to a value in get below, and rgb reads indexes
	 * 1 to 3.
	 */
	private static final int COUNT = 11;

	private final LightBridgeBlockEntity bridge;
	private final ContainerData properties;

	public PortalBridgeScreenHandler(int syncId, Inventory inventory, BlockPos ignored) {
		this(syncId, inventory, (LightBridgeBlockEntity) null);
	}

	public PortalBridgeScreenHandler(int syncId, Inventory inventory, LightBridgeBlockEntity bridge) {
		super(ModPortals.BRIDGE_SCREEN, syncId);
		this.bridge = bridge;
		// set ignores writes, so setting is the only path by which this menu changes the bridge.
		properties = bridge == null
			? new SimpleContainerData(COUNT)
			: new ContainerData() {
				@Override
				public int getCount() {
					return COUNT;
				}

				@Override
				public void set(int i, int value) { }

				@Override
				public int get(int i) {
					PortalBridgeSettings settings = bridge.settings();
					return switch (i) {
						case 0 -> settings.length();
						// The colour is split into 8-bit channels so that each channel stays
						// within 0 to 255. For example, 0x3366CC gives 51, 102 and 204, and rgb
						// below shifts and ORs them back together.
						case 1 -> settings.rgb() >> 16 & 255;
						case 2 -> settings.rgb() >> 8 & 255;
						case 3 -> settings.rgb() & 255;
						case 4 -> settings.enabled() ? 1 : 0;
						case 5 -> settings.redstone();
						case 6 -> bridge.facing().get3DDataValue();
						case 7 -> bridge.mount().get3DDataValue();
						case 8 -> bridge.rotation();
						case 9 -> bridge.rolled() ? 1 : 0;
						// Only reports whether an independent length is set, not what that length
						// is.
						case 10 -> bridge.independentLength() > 0 ? 1 : 0;
						default -> 0;
					};
				}
			};
		addDataSlots(properties);
	}

	public int value(int index) {
		return properties.get(index);
	}

	public int rgb() {
		return value(1) << 16 | value(2) << 8 | value(3);
	}

	@Override
	protected boolean canConfigure(Player player) {
		// A bridge-less menu always passes. Otherwise the bridge must still exist and be
		// independent, and the player must be in the same level within 8 blocks (squared distance
		// 64). The bridge must also still be the block entity at its position, so a replaced block
		// fails.
		return bridge == null
			|| (!bridge.isRemoved()
				&& bridge.independent()
				&& bridge.getLevel() == player.level()
				&& player.distanceToSqr(Vec3.atCenterOf(bridge.getBlockPos())) <= 64.0D
				&& player.level().getBlockEntity(bridge.getBlockPos()) == bridge);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// A button carries no text. Id 0 therefore fails its parse and id 1 fails its hex check,
		// while toggles, cycles and reset work.
		return setting(player, id, "");
	}

	public boolean setting(Player player, int id, String value) {
		if (bridge == null
			|| !player.isAlive()
			|| player.isSpectator()
			|| !player.mayBuild()
			|| !stillValid(player)
			|| !player.level().mayInteract(player, bridge.getBlockPos())) {
			return false;
		}
		PortalBridgeSettings settings = bridge.settings();
		BlockState state = bridge.getBlockState();
		try {
			// Ids 0-3 and 8 edit the settings, ids 4-7 cycle block state properties
			switch (id) {
				// A NumberFormatException from parsing is an IllegalArgumentException. It is
				// caught below and returns false before anything is written.
				case 0 -> settings = new PortalBridgeSettings(Integer.parseInt(value), settings.rgb(), settings.enabled(), settings.redstone());
				case 1 -> {
					if (!value.matches("[0-9a-fA-F]{6}")) {
						return false;
					}
					settings = new PortalBridgeSettings(settings.length(), Integer.parseInt(value, 16), settings.enabled(), settings.redstone());
				}
				case 2 -> settings = new PortalBridgeSettings(settings.length(), settings.rgb(), !settings.enabled(), settings.redstone());
				// Cycles the redstone mode through 0, 1, 2 and back to 0.
				case 3 -> settings = new PortalBridgeSettings(settings.length(), settings.rgb(), settings.enabled(), (settings.redstone() + 1) % 3);
				case 4 -> state = state.cycle(LightBridgeBlock.FACING);
				case 5 -> state = state.cycle(LightBridgeBlock.MOUNT);
				case 6 -> state = state.cycle(LightBridgeBlock.ROTATION);
				case 7 -> state = state.cycle(LightBridgeBlock.ROLLED);
				case 8 -> settings = PortalBridgeSettings.DEFAULT;
				default -> {
					return false;
				}
			}
		} catch (IllegalArgumentException ignored) {
			return false;
		}
		// The block is set only when a property actually changed; flag 3 notifies neighbours and
		// sends the update to clients. configure still runs afterwards, even when the settings are
		// unchanged.
		if (!state.equals(bridge.getBlockState())) {
			bridge.getLevel().setBlock(bridge.getBlockPos(), state, 3);
		}
		bridge.configure(settings);
		// Pushes the new slot values to the client now rather than on the next tick.
		broadcastChanges();
		return true;
	}
}
