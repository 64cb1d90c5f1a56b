/*
 * Runs a menu for the tag gun held in one hand, where the player picks a gel kind for the left and
 * right side and the server mirrors both kinds and the focused side to the client through three
 * data slots. open() checks the player and item on the server and packs the hand and focus into a
 * BlockPos token. It passes a factory to Platform.openScreen and writes the same token into the
 * opening data, so the client builds its copy from it. Server slots read the stack live, while
 * client slots start from the token. canConfigure ties the menu to one owner, hotbar slot, stack
 * instance and identity.
 */
package net.draviria.justifylasers.loader.neoforge.screen;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.platform.LaserScreenFactory;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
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

public final class TagGunScreenHandler extends PortalAuthoringScreenHandler {

	private final Player owner;
	private final InteractionHand hand;
	private final int slot;
	private final ItemStack stack;
	private final UUID identity;
	private final ContainerData values;
	private boolean invalidated;

	public TagGunScreenHandler(int id, Inventory inventory, BlockPos token) {
		super(ModPortals.TAG_GUN_SCREEN, id);
		this.owner = inventory.player;
		// A token x of 1 means off hand, and any other value means main hand, matching the
		// encoding in open().
		this.hand = token.getX() == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		// Recorded at open, so canConfigure refuses once the player selects another hotbar slot.
		this.slot = inventory.getSelectedSlot();
		this.stack = owner.getItemInHand(hand);
		// On the server a tag gun stack goes through TagGunItem.initialize and its returned UUID
		// is kept; otherwise the identity is only read, and canConfigure later compares it with
		// the stack's current one.
		this.identity = !owner.level().isClientSide() && stack.getItem() instanceof TagGunItem ? TagGunItem.initialize(stack) : TagGunItem.identity(this.stack);
		boolean focusRight = token.getY() == 1;
		// The client gets a plain three-slot store that slot syncing from the server overwrites,
		// with slot 1 defaulting to 1, slot 2 taken from the token and slot 0 left at 0.
		this.values = owner.level().isClientSide()
			? Util.make(new SimpleContainerData(3), client -> {
				client.set(1, 1);
				client.set(2, focusRight ? 1 : 0);
			})
			: new ContainerData() {
				@Override
				public int getCount() {
					return 3;
				}

				@Override
				public int get(int key) {
					// Slot 0 is the left kind's ordinal, slot 1 the right kind's and slot 2 the
					// focus flag; each read recomputes from the stack, so a change shows up at the
					// next broadcast.
					return key == 2 ? (focusRight ? 1 : 0) : TagGunItem.kind(stack, key == 1).ordinal();
				}

				@Override
				public void set(int key, int value) {
					// Server state is mutated only through clickMenuButton().
				}
			};
		addDataSlots(values);
	}

	public int value(int index) {
		return values.get(index);
	}

	/**
	 * Turns the synced ordinal back into a kind through GelKind.byId.
	 */
	public GelKind kind(boolean right) {
		return GelKind.byId(value(right ? 1 : 0));
	}

	public boolean focusRight() {
		return value(2) != 0;
	}

	/**
	 * Left buttons start at 0 and right buttons at 4, e.g. right with kind ordinal 2 gives 6,
	 * which clickMenuButton splits back with id >= 4 and id % 4.
	 */
	public static int buttonId(boolean right, GelKind kind) {
		return (right ? 4 : 0) + kind.ordinal();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	@Override
	protected boolean canConfigure(Player player) {
		// The client only checks that the player is alive, and the server does the full checks.
		if (player.level().isClientSide()) return player.isAlive();
		// Latched: after one failed check the menu stays unusable even if the conditions recover.
		if (invalidated) return false;
		// The == on the stack compares instances, so a replaced stack fails even when equal, and
		// the identity check catches the same instance whose identity changed.
		boolean valid = player == owner
			&& player.isAlive()
			&& !player.isSpectator()
			&& player.mayBuild()
			&& player.getInventory().getSelectedSlot() == slot
			&& player.getItemInHand(hand) == stack
			&& stack.getItem() instanceof TagGunItem
			&& identity != null
			&& identity.equals(TagGunItem.identity(stack));
		if (!valid) invalidated = true;
		return valid;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Rejects client calls, a menu that is no longer open, ids outside 0..7 and any selection
		// that TagGunItem.select refuses.
		if (player.level().isClientSide()
			|| player.containerMenu != this
			|| !stillValid(player)
			|| id < 0
			|| id >= 8
			|| !TagGunItem.select(stack, id >= 4, id % 4)) return false;
		// Marks the inventory changed and broadcasts both the inventory menu and this menu, so the
		// edited stack and the data slots reach the client.
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		broadcastChanges();
		return true;
	}

	public static boolean open(Player player, InteractionHand hand, boolean right) {
		// Also refuses when the player already has another menu open, i.e. containerMenu is not
		// the inventory menu.
		if (!permitted(player)
			|| !(player instanceof ServerPlayer)
			|| ModPortals.TAG_GUN_SCREEN == null
			|| !player.isAlive()
			|| player.isSpectator()
			|| !player.mayBuild()
			|| !(player.getItemInHand(hand).getItem() instanceof TagGunItem)
			|| player.containerMenu != player.inventoryMenu) return false;
		// x = 1 marks the off hand and y = 1 marks right focus, e.g. off hand with right focus
		// gives (1, 1, 0).
		var token = new BlockPos(hand == InteractionHand.OFF_HAND ? 1 : 0, right ? 1 : 0, 0);
		Platform.openScreen(player, new LaserScreenFactory() {
			@Override
			public BlockPos screenPosition() {
				return token;
			}

			@Override
			public void writeScreenOpeningData(ServerPlayer _player, FriendlyByteBuf output) {
				output.writeBlockPos(token);
			}

			@Override
			public Component getDisplayName() {
				return Component.translatable("gui.justify_portal_gun.tag.title");
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player _player) {
				return new TagGunScreenHandler(id, inventory, token);
			}
		});
		return true;
	}
}
