/*
 * Menu for tuning a faith plate. On the server, twelve values are computed from the plate's
 * settings and live state on each read, and addDataSlots syncs them to a plain client store.
 * setting() makes one edit per call: it rebuilds the settings record with a single field changed
 * and passes it to configure.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.neoforge.faith.FaithPlateSettings;
import net.draviria.justifylasers.loader.neoforge.faith.FaithTrajectory;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class FaithPlateScreenHandler extends PortalAuthoringScreenHandler {

	private final FaithPlateBlockEntity plate;
	private final ContainerData values;

	/**
	 * Client constructor: the position is unused because every value arrives through sync.
	 */
	public FaithPlateScreenHandler(int id, Inventory inv, BlockPos p) {
		this(id, inv, (FaithPlateBlockEntity) null);
	}

	public FaithPlateScreenHandler(int id, Inventory inv, FaithPlateBlockEntity be) {
		super(ModPortals.FAITH_PLATE_SCREEN, id);
		this.plate = be;
		// Slots 0 to 7 and 11 mirror stored settings, 8 and 9 are the plate's live status and
		// cooldown, and 10 is the effective flight time.
		this.values = be == null ? new SimpleContainerData(12) : new ContainerData() {
			@Override
			public int getCount() {
				return 12;
			}

			@Override
			public int get(int k) {
				FaithPlateSettings s = be.settings();
				return switch (k) {
					case 0 -> s.enabled() ? 1 : 0;
					case 1 -> s.redstone();
					case 2 -> s.flightTicks();
					case 3 -> s.cooldown();
					case 4 -> s.filter();
					case 5 -> s.x();
					case 6 -> s.y();
					case 7 -> s.z();
					case 8 -> be.status();
					case 9 -> be.cooldown();
					// With high precision on, the time comes from FaithTrajectory.flight, launched
					// half a block above the plate center toward its target; otherwise it is the
					// stored flightTicks.
					case 10 -> s.highPrecision() ? FaithTrajectory.flight(be.center().add(0D, 0.5D, 0D), be.target(), s.flightTicks()).ticks() : s.flightTicks();
					case 11 -> s.highPrecision() ? 1 : 0;
					default -> 0;
				};
			}

			@Override
			public void set(int k, int v) {
			}
		};
		addDataSlots(values);
	}

	public int value(int k) {
		return values.get(k);
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	protected boolean canConfigure(Player p) {
		return this.plate == null || !this.plate.isRemoved() && this.plate.getLevel() == p.level()
			&& p.distanceToSqr(this.plate.center()) <= 64d && p.level().getBlockEntity(this.plate.getBlockPos()) == this.plate;
	}

	public boolean setting(Player p, int id, String argument) {
		// Needs a living, non-spectating player who may build and may interact at the plate's own
		// position.
		if (this.plate == null || !p.isAlive() || p.isSpectator() || !p.mayBuild() || !stillValid(p)
			|| !p.level().mayInteract(p, this.plate.getBlockPos())) {
			return false;
		}
		FaithPlateSettings s = this.plate.settings();
		// Parse failures, and any IllegalArgumentException from the record or from configure, end
		// as false.
		try {
			// Only ids 2, 3, 5, 6 and 7 read the argument; for the others v stays 0, so toggles
			// work with empty text.
			int v = id >= 2 && id <= 7 && id != 4 ? Integer.parseInt(argument) : 0;
			// Id 0 toggles enabled and 8 toggles high precision. Id 1 cycles redstone through 0,
			// 1, 2, and 4 cycles the filter through 0 to 3, so filter 3 becomes 0. Every other
			// field is copied unchanged.
			FaithPlateSettings next = new FaithPlateSettings(
				id == 0 ? !s.enabled() : s.enabled(),
				id == 1 ? (s.redstone() + 1) % 3 : s.redstone(),
				id == 2 ? v : s.flightTicks(),
				id == 3 ? v : s.cooldown(),
				id == 4 ? (s.filter() + 1) % 4 : s.filter(),
				id == 5 ? v : s.x(), id == 6 ? v : s.y(), id == 7 ? v : s.z(),
				id == 8 ? !s.highPrecision() : s.highPrecision()
			);
			// Ids outside 0 to 8 still build an unchanged record, but they are refused here before
			// configure.
			if (id < 0 || id > 8) {
				return false;
			}
			this.plate.configure(next);
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
