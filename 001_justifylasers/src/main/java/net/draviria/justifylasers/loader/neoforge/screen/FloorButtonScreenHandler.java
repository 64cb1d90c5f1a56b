/*
 * Menu for a floor button. On the server, eight values are read from the button's settings and
 * live state and synced to a plain client store. setting() accepts ids 0 to 5, rebuilds the
 * settings with one field changed and passes them to configure.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.neoforge.button.FloorButtonSettings;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class FloorButtonScreenHandler extends PortalAuthoringScreenHandler {

	private final FloorButtonBlockEntity button;
	private final ContainerData values;

	public FloorButtonScreenHandler(int id, Inventory inv, BlockPos pos) {
		this(id, inv, (FloorButtonBlockEntity) null);
	}

	public FloorButtonScreenHandler(int id, Inventory inv, FloorButtonBlockEntity be) {
		super(ModPortals.FLOOR_BUTTON_SCREEN, id);
		this.button = be;
		// Slot order is mode, enabled, inverted, sounds, strength and release ticks, then the live
		// pressed state and output; this differs from the constructor argument order used in
		// setting().
		this.values = be == null ? new SimpleContainerData(8) : new ContainerData() {
			@Override
			public int getCount() {
				return 8;
			}

			@Override
			public int get(int k) {
				FloorButtonSettings s = be.settings();
				return switch (k) {
					case 0 -> s.mode();
					case 1 -> s.enabled() ? 1 : 0;
					case 2 -> s.inverted() ? 1 : 0;
					case 3 -> s.sounds() ? 1 : 0;
					case 4 -> s.strength();
					case 5 -> s.releaseTicks();
					case 6 -> be.pressed() ? 1 : 0;
					case 7 -> be.output();
					default -> 0;
				};
			}

			@Override
			public void set(int k, int v) {
			}
		};
		addDataSlots(this.values);
	}

	public int value(int k) {
		return this.values.get(k);
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	protected boolean canConfigure(Player p) {
		// A null button is the client copy and always passes. Otherwise the player needs the same
		// level, a squared distance of at most 64 to the button center, and the same block entity
		// still at its position.
		return this.button == null || !this.button.isRemoved() && this.button.getLevel() == p.level()
			&& p.distanceToSqr(this.button.center()) <= 64d && p.level().getBlockEntity(this.button.getBlockPos()) == this.button;
	}

	public boolean setting(Player p, int id, String argument) {
		if (this.button == null || !p.isAlive() || p.isSpectator() || !p.mayBuild() || !stillValid(p)
			|| !p.level().mayInteract(p, this.button.getBlockPos()) || id < 0 || id > 5) {
			return false;
		}
		FloorButtonSettings s = this.button.settings();
		// A bad number, or a value that the record or configure rejects with
		// IllegalArgumentException, returns false.
		try {
			// Only ids 4 (strength) and 5 (release ticks) read the argument; the mode cycle and
			// the toggles ignore it.
			int v = id >= 4 ? Integer.parseInt(argument) : 0;
			// Arguments follow the record's order: enabled, mode, strength, release ticks,
			// inverted, sounds. Mode cycles 0, 1, 2, then back to 0.
			this.button.configure(new FloorButtonSettings(
				id == 1 ? !s.enabled() : s.enabled(),
				id == 0 ? (s.mode() + 1) % 3 : s.mode(),
				id == 4 ? v : s.strength(),
				id == 5 ? v : s.releaseTicks(),
				id == 2 ? !s.inverted() : s.inverted(),
				id == 3 ? !s.sounds() : s.sounds()
			));
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
