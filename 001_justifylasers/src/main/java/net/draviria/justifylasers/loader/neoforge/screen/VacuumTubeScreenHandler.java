/*
 * Runs a menu for a vacuum tube block entity with six read-only values and integer settings. It
 * follows the same pattern: a null tube on the client with synced plain slots, and a server copy
 * reading tube.value(k) live. kind() maps slot 0 onto TubeKind, and setting() checks keys 1 to 4,
 * the text length and interaction at each shape position before parsing.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.tube.TubeKind;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class VacuumTubeScreenHandler extends PortalAuthoringScreenHandler {
	private final VacuumTubeBlockEntity tube;
	private final ContainerData values;

	public VacuumTubeScreenHandler(int id, Inventory inventory, BlockPos token) {
		this(id, inventory, (VacuumTubeBlockEntity) null);
	}

	public VacuumTubeScreenHandler(int id, Inventory inventory, VacuumTubeBlockEntity tube) {
		super(ModPortals.VACUUM_TUBE_SCREEN, id);
		this.tube = tube;
		values = tube == null ? new SimpleContainerData(6) : new ContainerData() {
			@Override public int getCount() { return 6; }
			@Override public int get(int k) { return tube.value(k); }
			@Override public void set(int k, int v) {}
		};
		addDataSlots(values);
	}

	public int value(int k) { return values.get(k); }
	/**
	 * floorMod wraps any value into range; with three kinds, -1 maps to 2 and 4 maps to 1.
	 */
	public TubeKind kind() { return TubeKind.values()[Math.floorMod(value(0), TubeKind.values().length)]; }

	@Override protected boolean canConfigure(Player p) {
		// The player must stand inside the tube's bounds grown by 8 on every side.
		return tube == null || !tube.isRemoved() && tube.getLevel() == p.level()
			&& tube.bounds().inflate(8).contains(p.position())
			&& p.level().getBlockEntity(tube.getBlockPos()) == tube;
	}

	@Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

	public boolean setting(Player p, int key, String text) {
		// Text of at most eight characters means a parsed value has at most eight digits, e.g.
		// 99999999.
		if (tube == null || p.level().isClientSide() || !stillValid(p) || p.containerMenu != this || key < 1 || key > 4 || text.length() > 8) return false;
		// Each key of shapes() is an offset from the tube position, and every such position must
		// allow interaction.
		for (var relative : tube.shapes().keySet()) if (!p.level().mayInteract(p, tube.getBlockPos().offset(relative))) return false;
		try {
			tube.setting(key, Integer.parseInt(text));
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}
}
