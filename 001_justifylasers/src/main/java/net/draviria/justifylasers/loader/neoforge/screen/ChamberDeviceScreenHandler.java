/*
 * Menu for configuring a chamber device. On the server fourteen values are read from the block
 * entity and synced by addDataSlots to a plain client store. setting() parses a typed number,
 * applies it to the block entity and resends the values.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.ChamberDeviceBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDevice;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class ChamberDeviceScreenHandler extends PortalAuthoringScreenHandler {

	private final ChamberDeviceBlockEntity device;
	private final ContainerData values;

	/**
	 * Client constructor: slot 0 holds the token's x until the first sync overwrites it.
	 */
	public ChamberDeviceScreenHandler(int id, Inventory inv, BlockPos token) {
		this(id, inv, (ChamberDeviceBlockEntity) null);
		values.set(0, token.getX());
	}

	public ChamberDeviceScreenHandler(int id, Inventory inv, ChamberDeviceBlockEntity device) {
		super(ModPortals.CHAMBER_DEVICE_SCREEN, id);
		this.device = device;
		values = device == null ? new SimpleContainerData(14) : new ContainerData() {
			@Override
			public int getCount() {
				return 14;
			}

			@Override
			public int get(int k) {
				return device.value(k);
			}

			@Override
			public void set(int k, int v) {
			}
		};

		addDataSlots(values);
	}

	public int value(int key) {
		return this.values.get(key);
	}

	public ChamberDevice kind() {
		// Only the first three constants can result: floorMod(value, 3) gives 0, 1 or 2, so 4
		// becomes 1 and -1 becomes 2.
		return ChamberDevice.values()[Math.floorMod(value(0), 3)];
	}

	@Override
	protected boolean canConfigure(Player p) {
		// A null device is the client copy and always passes. Otherwise the player needs the same
		// level and a squared distance of at most 64 to device.center(), and the same block entity
		// must still be at the position.
		return device == null || !device.isRemoved() && device.getLevel() == p.level()
			&& p.distanceToSqr(device.center()) <= 64d && p.level().getBlockEntity(device.getBlockPos()) == device;
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		return ItemStack.EMPTY;
	}

	public boolean setting(Player p, int key, String argument) {
		// && binds tighter than ||, so keys 1 to 10 and 14 pass, while 11 to 13 and anything below
		// 1 are refused; the text is capped at eight characters.
		if (device == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
			|| key < 1 || key > 10 && key != 14 || argument.length() > 8) {
			return false;
		}
		// The player must be allowed to interact at every cell of the device, not just its anchor.
		for (BlockPos pos : ChamberDeviceBlock.cells(device.getBlockPos(), device.getBlockState())) {
			if (!p.level().mayInteract(p, pos)) {
				return false;
			}
		}
		// A parse failure or an IllegalArgumentException from device.setting returns false before
		// broadcastChanges runs.
		try {
			int v = Integer.parseInt(argument);
			device.setting(key, v);
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}
}
