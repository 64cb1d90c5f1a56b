/*
 * Runs a menu for a turret factory block entity that exposes four read-only device values and
 * accepts single-digit settings. The server builds it with the device, while the BlockPos
 * constructor passes null and gets a plain four-slot store filled by syncing. Changes go only
 * through setting(), which checks the menu, the key and interaction rights on every block part,
 * then parses and forwards the digit.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class TurretFactoryScreenHandler extends PortalAuthoringScreenHandler {
	private final TurretFactoryBlockEntity device;
	private final ContainerData values;

	public TurretFactoryScreenHandler(int id, Inventory inv, BlockPos token) {
		// The token is ignored; a null device marks the client copy.
		this(id, inv, (TurretFactoryBlockEntity) null);
	}

	public TurretFactoryScreenHandler(int id, Inventory inv, TurretFactoryBlockEntity device) {
		super(ModPortals.TURRET_FACTORY_SCREEN, id);
		this.device = device;
		// Server slots read device.value(k) on each access, and writes are dropped.
		values = device == null ? new SimpleContainerData(4) : new ContainerData() {
			@Override public int getCount() { return 4; }
			@Override public int get(int k) { return device.value(k); }
			@Override public void set(int k, int v) {}
		};
		addDataSlots(values);
	}

	public int value(int key) { return values.get(key); }

	@Override protected boolean canConfigure(Player player) {
		// A null device always passes; otherwise the block entity must still be in place in the
		// player's level and within 10 blocks of its center, since 100 is the squared distance.
		return device == null
			|| !device.isRemoved() && device.getLevel() == player.level()
			&& player.distanceToSqr(Vec3.atCenterOf(device.getBlockPos())) <= 100.0D
			&& player.level().getBlockEntity(device.getBlockPos()) == device;
	}

	@Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

	public boolean setting(Player player, int key, String argument) {
		if (device == null
			|| player.level().isClientSide()
			|| !stillValid(player)
			|| player.containerMenu != this
			|| key != 0 && key != 1 && key != 3 || argument.length() != 1) return false;
		var state = device.getBlockState();
		var block = (TurretFactoryBlock) state.getBlock();
		// Every part position, derived from the block position and FACING, must allow interaction,
		// and any refusal aborts before the device changes.
		for (int i = 0; i < block.parts(); i++) if (!player.level().mayInteract(player, block.part(device.getBlockPos(), state.getValue(TurretFactoryBlock.FACING), i))) return false;
		try {
			device.setting(key, Integer.parseInt(argument));
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}
}
