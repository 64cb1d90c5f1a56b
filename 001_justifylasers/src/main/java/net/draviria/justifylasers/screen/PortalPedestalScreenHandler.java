/*
 * Provides a menu for a portal pedestal block entity. On the server, nine read-only values are
 * pulled from the pedestal and synced into plain storage; the BlockPos constructor builds a
 * pedestal-less menu. setting checks the player's state first. It then either toggles the second
 * input directly (id 4), or rebuilds interval, redstone mode, colour flag and enabled flag and
 * passes all four to configure together.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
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

	public PortalPedestalScreenHandler(int syncId, Inventory inventory, BlockPos ignored) {
		this(syncId, inventory, (PortalPedestalBlockEntity) null);
	}

	public PortalPedestalScreenHandler(int syncId, Inventory inventory, PortalPedestalBlockEntity pedestal) {
		super(ModPortals.PEDESTAL_SCREEN, syncId);
		this.pedestal = pedestal;
		properties = pedestal == null
			? new SimpleContainerData(9)
			: new ContainerData() {
				@Override
				public int getCount() {
					return 9;
				}

				@Override
				public void set(int i, int value) { }

				@Override
				public int get(int i) {
					return switch (i) {
						case 0 -> pedestal.interval();
						case 1 -> pedestal.redstone();
						case 2 -> pedestal.orange() ? 1 : 0;
						case 3 -> pedestal.enabled() ? 1 : 0;
						// The remaining count and gun presence are display-only, and no setting id
						// changes them.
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

	public int value(int index) {
		return properties.get(index);
	}

	@Override
	protected boolean canConfigure(Player player) {
		// Same checks as the bridge menu: the pedestal is still present at its position, in the
		// player's level, within 8 blocks. Unlike the bridge, there is no independence
		// requirement.
		return pedestal == null
			|| (!pedestal.isRemoved()
				&& pedestal.getLevel() == player.level()
				&& player.distanceToSqr(Vec3.atCenterOf(pedestal.getBlockPos())) <= 64.0D
				&& player.level().getBlockEntity(pedestal.getBlockPos()) == pedestal);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// A button click passes empty text, so id 0 fails to parse while the toggles succeed.
		return setting(player, id, "");
	}

	public boolean setting(Player player, int id, String value) {
		if (pedestal == null
			|| !player.isAlive()
			|| player.isSpectator()
			|| !player.mayBuild()
			|| !stillValid(player)
			|| !player.level().mayInteract(player, pedestal.getBlockPos())) {
			return false;
		}
		// Id 4 is handled before the switch and skips configure entirely.
		if (id == 4) {
			pedestal.secondInput(!pedestal.secondInput());
			broadcastChanges();
			return true;
		}
		int interval = pedestal.interval();
		int redstone = pedestal.redstone();
		boolean orange = pedestal.orange();
		boolean enabled = pedestal.enabled();
		try {
			switch (id) {
				case 0 -> interval = Integer.parseInt(value);
				// Cycles the redstone mode through 0, 1, 2 and back to 0.
				case 1 -> redstone = (redstone + 1) % 3;
				case 2 -> orange = !orange;
				case 3 -> enabled = !enabled;
				default -> {
					return false;
				}
			}
			// configure runs inside the try, so an IllegalArgumentException from it returns false
			// just as a failed parse does.
			pedestal.configure(interval, redstone, orange, enabled);
		} catch (IllegalArgumentException ignored) {
			return false;
		}
		broadcastChanges();
		return true;
	}
}
