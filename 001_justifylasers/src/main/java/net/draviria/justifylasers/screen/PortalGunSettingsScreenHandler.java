/*
 * Provides a menu, for creative (instabuild) players, that edits the portal gun held in one hand.
 * open encodes the hand in a token position and sends it to the client, and each side builds the
 * menu from that token. On the server the constructor tags the stack with a random PortalIdentity
 * UUID if it has none, so that stillValid can confirm the very same stack is still held in the
 * same slot and hand. Nine values are derived by property: two colours split into bytes, the mode
 * ordinal, and width and height in hundredths. The server reads them live and the client pre-fills
 * them from its own copy of the stack. setting parses text input, builds new PortalGunSettings and
 * writes them to the stack.
 */
package net.draviria.justifylasers.screen;

import java.util.UUID;

import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.portal.PortalGunSettings;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class PortalGunSettingsScreenHandler extends AbstractContainerMenu {
	private final Player owner;
	private final InteractionHand hand;
	private final int slot;
	private final ItemStack stack;
	private final UUID identity;
	private final ContainerData values;
	/**
	 * Once stillValid fails on the server, this stays set and the menu never becomes valid again,
	 * even if the conditions are restored.
	 */
	private boolean invalidated;

	public PortalGunSettingsScreenHandler(int syncId, Inventory inventory, BlockPos token) {
		super(ModPortals.PORTAL_GUN_SETTINGS_SCREEN, syncId);
		owner = inventory.player;
		// The token's x coordinate carries the hand holding the gun
		hand = token.getX() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		// The hotbar slot is recorded at open. stillValid compares it, so switching slots ends the
		// menu.
		slot = inventory.getSelectedSlot();
		stack = owner.getItemInHand(hand);
		CompoundTag data = GameVersion.itemData(stack);
		// The identity is only ever assigned on the server, and only when absent. On the client,
		// identity is null if the stack has no identity yet.
		if (!owner.level().isClientSide() && data.read("PortalIdentity", UUIDUtil.CODEC).isEmpty()) {
			data.store("PortalIdentity", UUIDUtil.CODEC, UUID.randomUUID());
			GameVersion.setItemData(stack, data);
		}
		identity = data.read("PortalIdentity", UUIDUtil.CODEC).isPresent()
			? data.read("PortalIdentity", UUIDUtil.CODEC).orElseThrow()
			: null;
		if (owner.level().isClientSide()) {
			// Filled from the client's own stack so the screen has values before the first server
			// sync arrives.
			values = new SimpleContainerData(9);
			if (stack.getItem() instanceof PortalGunItem gun) {
				for (int i = 0; i < 9; i++) {
					values.set(i, property(gun.settings(stack), i));
				}
			}
		} else {
			values = new ContainerData() {
				@Override
				public int getCount() {
					return 9;
				}

				@Override
				public void set(int i, int value) { }

				@Override
				public int get(int i) {
					return stack.getItem() instanceof PortalGunItem gun ? property(gun.settings(stack), i) : 0;
				}
			};
		}
		addDataSlots(values);
	}

	private static int property(PortalGunSettings settings, int index) {
		// Indexes 0 to 2 are the red, green and blue of the first colour, and 3 to 5 those of the
		// second, using a shift of (2 - index % 3) * 8; for example, index 4 shifts the second
		// colour by 8 to get green. Index 6 is the mode ordinal. Index 7 is width times 100 and
		// any higher index is height times 100, rounded, so 1.0 by 2.0 gives 100 and 200.
		return index < 6
			? (index < 3 ? settings.first() : settings.second()) >> (2 - index % 3) * 8 & 255
			: index == 6
				? settings.mode().ordinal()
				: (int) Math.round((index == 7 ? settings.width() : settings.height()) * 100.0D);
	}

	public int value(int index) {
		return values.get(index);
	}

	/**
	 * Reads offset 0 for the first colour or 3 for the second, and rejoins the three channels into
	 * one 0xRRGGBB value.
	 */
	public int rgb(boolean second) {
		int offset = second ? 3 : 0;
		return value(offset) << 16 | value(offset + 1) << 8 | value(offset + 2);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// The client only checks that the player is alive and in creative, because the server
		// makes the full decision.
		if (player.level().isClientSide()) {
			return player.isAlive() && player.getAbilities().instabuild;
		}
		if (invalidated) {
			return false;
		}
		CompoundTag data = GameVersion.itemData(stack);
		// The stack is matched both by reference and by its stored UUID, so a copied or swapped
		// stack in the hand fails.
		boolean valid = player == owner
			&& player.isAlive()
			&& !player.isSpectator()
			&& player.getAbilities().instabuild
			&& player.getInventory().getSelectedSlot() == slot
			&& player.getItemInHand(hand) == stack
			&& stack.getItem() instanceof PortalGunItem
			&& identity != null
			&& data.read("PortalIdentity", UUIDUtil.CODEC).isPresent()
			&& identity.equals(data.read("PortalIdentity", UUIDUtil.CODEC).orElseThrow());
		if (!valid) {
			invalidated = true;
		}
		return valid;
	}

	public boolean setting(Player player, int id, String value) {
		// Only the server acts. The player must have this menu open, and the text is capped at 24
		// characters.
		if (player.level().isClientSide()
			|| player.containerMenu != this
			|| !stillValid(player)
			|| value.length() > 24) {
			return false;
		}
		// stillValid has just required the item to be a PortalGunItem.
		PortalGunItem gun = (PortalGunItem) stack.getItem();
		PortalGunSettings old = gun.settings(stack);
		try {
			int first = old.first();
			int second = old.second();
			PortalGunItem.Mode mode = old.mode();
			double width = old.width();
			double height = old.height();
			switch (id) {
				case 0, 1 -> {
					if (!value.matches("[0-9a-fA-F]{6}")) {
						return false;
					}
					int rgb = Integer.parseInt(value, 16);
					if (id == 0) {
						first = rgb;
					} else {
						second = rgb;
					}
				}
				// The mode is picked by ordinal. An out-of-range number throws
				// ArrayIndexOutOfBoundsException, which is caught below.
				case 2 -> mode = PortalGunItem.Mode.values()[Integer.parseInt(value)];
				// A comma is accepted as the decimal separator, so "1,5" becomes 1.5.
				case 3 -> width = Double.parseDouble(value.replace(',', '.'));
				case 4 -> height = Double.parseDouble(value.replace(',', '.'));
				// Resets to the classic palette in DUAL mode at a size of 1.0 by 2.0.
				case 5 -> {
					first = PortalPalette.CLASSIC.color(false);
					second = PortalPalette.CLASSIC.color(true);
					mode = PortalGunItem.Mode.DUAL;
					width = 1.0D;
					height = 2.0D;
				}
				default -> {
					return false;
				}
			}
			PortalGunSettings settings = new PortalGunSettings(first, second, mode, width, height);
			// Unchanged settings count as success, without writing the stack or syncing.
			if (settings.equals(old)) {
				return true;
			}
			gun.configure(stack, settings);
			// Marks the inventory changed and broadcasts the player's inventory menu so the edited
			// stack resyncs, then broadcasts this menu's values.
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
			broadcastChanges();
			return true;
		} catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
			return false;
		}
	}

	public static boolean open(Player player, InteractionHand hand) {
		// Requires a living, non-spectator creative server player holding a gun in that hand, with
		// no other menu open.
		if (!(player instanceof ServerPlayer)
			|| !player.isAlive()
			|| player.isSpectator()
			|| !player.getAbilities().instabuild
			|| !(player.getItemInHand(hand).getItem() instanceof PortalGunItem)
			|| player.containerMenu != player.inventoryMenu) {
			return false;
		}
		// x is 1 for the off hand and 0 for the main hand, which the constructor decodes.
		BlockPos token = new BlockPos(hand == InteractionHand.OFF_HAND ? 1 : 0, 0, 0);
		Platform.openScreen(player, new LaserScreenFactory() {
			@Override
			public BlockPos screenPosition() {
				return token;
			}

			@Override
			public void writeScreenOpeningData(ServerPlayer serverPlayer, FriendlyByteBuf buffer) {
				buffer.writeBlockPos(token);
			}

			@Override
			public Component getDisplayName() {
				return Component.translatable("gui.justify_portal_gun.custom.title");
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
				return new PortalGunSettingsScreenHandler(id, inventory, token);
			}
		});
		return true;
	}
}
