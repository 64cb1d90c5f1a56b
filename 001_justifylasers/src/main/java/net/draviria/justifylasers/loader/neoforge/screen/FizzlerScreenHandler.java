/*
 * Menu for a fizzler field. The server copy reads fourteen values on demand from the block
 * entity's settings, signals, group and inputs, and addDataSlots syncs them to a plain client
 * store. Changes arrive either as menu button clicks or as setting() calls with a text argument.
 * Each builds a new FizzlerSettings with one field changed, hands it to configure, and then
 * broadcastChanges resends the values.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import net.draviria.justifylasers.loader.neoforge.block.entity.FizzlerBlockEntity;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerSettings;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerSignals;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FizzlerScreenHandler extends PortalAuthoringScreenHandler {

	private final FizzlerBlockEntity field;
	private final ContainerData values;

	/**
	 * Client constructor: the position is unused because all values come through sync.
	 */
	public FizzlerScreenHandler(int id, Inventory inv, BlockPos pos) {
		this(id, inv, (FizzlerBlockEntity) null);
	}

	public FizzlerScreenHandler(int id, Inventory inv, FizzlerBlockEntity be) {
		super(ModPortals.FIZZLER_SCREEN, id);
		this.field = be;
		this.values = be == null ? new SimpleContainerData(14) : new ContainerData() {
			@Override
			public int getCount() {
				return 14;
			}

			@Override
			public int get(int k) {
				FizzlerSettings s = be.settings();
				FizzlerSignals g = be.signals();
				// Slots 4 and 6 combine the settings with the current signals, while slot 7 is the
				// stored lethal flag alone. Slot 9 is the input mode's ordinal and slot 13 the
				// inputs' mask.
				return switch (k) {
					case 0 -> s.length();
					case 1 -> s.enabled() ? 1 : 0;
					case 2 -> s.redstone();
					case 3 -> g.shared() ? 1 : 0;
					case 4 -> s.active(g) ? 1 : 0;
					case 5 -> be.group().size();
					case 6 -> s.lethal(g) ? 1 : 0;
					case 7 -> s.lethal() ? 1 : 0;
					case 8 -> s.switchWithSignal() ? 1 : 0;
					case 9 -> s.inputMode().ordinal();
					case 10 -> g.enable() ? 1 : 0;
					case 11 -> g.select() ? 1 : 0;
					case 12 -> be.inputs().count();
					case 13 -> be.inputs().mask();
					default -> 0;
				};
			}

			@Override
			public void set(int k, int v) {
			}
		};
		addDataSlots(this.values);
	}

	public int value(int id) {
		return this.values.get(id);
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	protected boolean canConfigure(Player p) {
		// A null field is the client copy and always passes. Otherwise the player needs the same
		// level, must be within 8 blocks of the block center, and the block entity must still be
		// the one at its position.
		return this.field == null || !this.field.isRemoved() && this.field.getLevel() == p.level()
			&& p.distanceToSqr(Vec3.atCenterOf(this.field.getBlockPos())) <= 64d
			&& p.level().getBlockEntity(this.field.getBlockPos()) == this.field;
	}

	@Override
	public boolean clickMenuButton(Player p, int id) {
		// Button clicks carry no text, so id 0 fails its parse of "" and returns false; only
		// setting() with a numeric argument can change the length.
		return setting(p, id, "");
	}

	public boolean setting(Player p, int id, String arg) {
		// The player must be able to interact at every block in the field's group, not just this
		// one.
		if (this.field == null || !p.isAlive() || p.isSpectator() || !p.mayBuild() || !stillValid(p)
			|| this.field.group().stream().anyMatch(b -> !p.level().mayInteract(p, b.getBlockPos()))) {
			return false;
		}
		FizzlerSettings s = this.field.settings();
		// Only case 0 parses. A bad number, or a record that rejects its values with
		// IllegalArgumentException, returns false before configure.
		try {
			// Id 0 sets the length, 1 toggles enabled, 2 cycles redstone through 0, 1, 2, 4
			// toggles lethal, 5 toggles switching with signal and 6 flips the input mode. Id 3
			// resets everything to DEFAULT.
			s = switch (id) {
				case 0 -> new FizzlerSettings(Integer.parseInt(arg), s.enabled(), s.redstone(), s.lethal(), s.switchWithSignal(), s.inputMode());
				case 1 -> new FizzlerSettings(s.length(), !s.enabled(), s.redstone(), s.lethal(), s.switchWithSignal(), s.inputMode());
				case 2 -> new FizzlerSettings(s.length(), s.enabled(), (s.redstone() + 1) % 3, s.lethal(), s.switchWithSignal(), s.inputMode());
				case 3 -> FizzlerSettings.DEFAULT;
				case 4 -> new FizzlerSettings(s.length(), s.enabled(), s.redstone(), !s.lethal(), s.switchWithSignal(), s.inputMode());
				case 5 -> new FizzlerSettings(s.length(), s.enabled(), s.redstone(), s.lethal(), !s.switchWithSignal(), s.inputMode());
				case 6 -> new FizzlerSettings(s.length(), s.enabled(), s.redstone(), s.lethal(), s.switchWithSignal(),
					s.inputMode() == FizzlerSettings.InputMode.SHARED ? FizzlerSettings.InputMode.DUAL : FizzlerSettings.InputMode.SHARED);
				// Unknown ids give null, which the check below turns into a refusal.
				default -> null;
			};
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (s == null) {
			return false;
		}
		this.field.configure(s);
		broadcastChanges();
		return true;
	}
}
