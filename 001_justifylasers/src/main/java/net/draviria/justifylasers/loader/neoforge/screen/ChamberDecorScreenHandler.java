/*
 * Menu for configuring a chamber decor block. On the server it reads ten values straight from the
 * block entity, and addDataSlots syncs them to a plain ten-slot store on the client. setting() is
 * the only way back: it parses a typed number on the server, applies it, then calls
 * broadcastChanges to resend the values.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.ChamberDecorBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.ChamberDecorBlockEntity;
import net.draviria.justifylasers.loader.neoforge.chamber.ChamberDecor;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ChamberDecorScreenHandler extends PortalAuthoringScreenHandler {
	private final ChamberDecorBlockEntity device;
	private final ContainerData values;

	/**
	 * Client constructor: with no block entity the values live in SimpleContainerData, and slot 0
	 * holds the token's x until synced data replaces it.
	 */
	public ChamberDecorScreenHandler(int id, Inventory inv, BlockPos token) {
		this(id, inv, (ChamberDecorBlockEntity) null);
		values.set(0, token.getX());
	}

	public ChamberDecorScreenHandler(int id, Inventory inv, ChamberDecorBlockEntity device) {
		super(ModPortals.CHAMBER_DECOR_SCREEN, id);
		this.device = device;
		values = device == null ? new SimpleContainerData(10) : new ContainerData() {
			@Override
			public int getCount() {
				return 10;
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
		return values.get(key);
	}

	public ChamberDecor kind() {
		// floorMod keeps the index in range for any int, so a negative value such as -1 picks the
		// last constant.
		return ChamberDecor.values()[Math.floorMod(value(0), ChamberDecor.values().length)];
	}

	@Override
	protected boolean canConfigure(Player p) {
		// A null device means the client copy, which always passes. On the server the player must
		// be in the same level and within 8 blocks of the block center (64 is the squared
		// distance). The block entity at that position must also still be this one.
		return device == null || !device.isRemoved() && device.getLevel() == p.level()
			&& p.distanceToSqr(Vec3.atCenterOf(device.getBlockPos())) <= 64d
			&& p.level().getBlockEntity(device.getBlockPos()) == device;
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		return ItemStack.EMPTY;
	}

	public boolean setting(Player p, int key, String argument) {
		// Accepted keys are 1 to 9 except 5, and the text may be at most four characters long, so
		// numbers run from -999 to 9999.
		if (device == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this
			|| key < 1 || key > 9 || key == 5 || argument.length() > 4) {
			return false;
		}
		// Every cell the block covers must allow the player to interact, or nothing changes.
		for (BlockPos pos : ChamberDecorBlock.cells(device.getBlockPos(), device.getBlockState())) {
			if (!p.level().mayInteract(p, pos)) {
				return false;
			}
		}
		// Non-numeric text throws NumberFormatException, which is an IllegalArgumentException, so
		// it ends as false just like a value rejected by device.setting.
		try {
			device.setting(key, Integer.parseInt(argument));
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}
}
