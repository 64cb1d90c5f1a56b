/*
 * Provides a menu that shows and edits the server-wide portal config options. On the server, each
 * option's int value is split into two 16-bit data slots, followed by an editable flag and a
 * revision counter, and the client rejoins the halves in value. open shows the screen using
 * BlockPos.ZERO as its position. setting takes one comma-separated line with one integer per
 * option and applies it through PortalConfig.apply. It then bumps the revision and tells the
 * player the outcome in an overlay message.
 */
package net.draviria.justifylasers.screen;

import java.io.IOException;

import net.draviria.justifylasers.chambers.ChamberRuntime;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.platform.LaserScreenFactory;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class PortalServerScreenHandler extends AbstractContainerMenu {
	public static final int OPEN = -780;
	/**
	 * Follows the Option enum, so adding an option changes the slot count and the expected field
	 * count in setting.
	 */
	public static final int COUNT = PortalConfig.Option.values().length;

	private final ContainerData values;
	private int revision;

	public PortalServerScreenHandler(int syncId, Inventory inventory, BlockPos ignored) {
		super(ModPortals.SERVER_SCREEN, syncId);
		// Two slots per entry. For example, 5 options plus the two extra entries give 14 slots.
		values = inventory.player.level().isClientSide()
			? new SimpleContainerData((COUNT + 2) * 2)
			: new ContainerData() {
				@Override
				public int getCount() {
					return (COUNT + 2) * 2;
				}

				@Override
				public void set(int i, int value) { }

				@Override
				public int get(int i) {
					// Each value is sent as two 16-bit halves; the last two entries are the editable flag and the revision
					int index = i / 2;
					int value = index == COUNT
						? editable(inventory.player) ? 1 : 0
						: index == COUNT + 1
							? revision
							: PortalConfig.Option.values()[index].value(PortalConfig.get(inventory.player.level()));
					// Slot 2k holds the low half of entry k and slot 2k+1 holds the high half. For
					// example, 70000 (0x11170) sends 4464 and 1.
					return value >>> (i & 1) * 16 & 0xffff;
				}
			};
		addDataSlots(values);
	}

	/**
	 * Needs a running server whose chamber runtime allows edits. The player must also either have
	 * gamemaster permission or own a singleplayer world, since && binds tighter than ||.
	 */
	public static boolean editable(Player player) {
		MinecraftServer server = player.level().getServer();
		return server != null
			&& ChamberRuntime.settingsEditable(server)
			&& (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
				|| server.isSingleplayer()
					&& server.isSingleplayerOwner(new NameAndId(player.getGameProfile())));
	}

	public int value(int index) {
		// Masking each half with 0xffff removes any sign the half picked up in its slot before it
		// is shifted back. A negative value such as -1 then comes back as -1.
		return values.get(index * 2) & 0xffff | (values.get(index * 2 + 1) & 0xffff) << 16;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// Only aliveness is checked here; setting rechecks edit permission on every edit.
		return player.isAlive();
	}

	public static boolean open(Player player) {
		if (!(player instanceof ServerPlayer) || ModPortals.SERVER_SCREEN == null || !player.isAlive()) {
			return false;
		}
		Platform.openScreen(player, new LaserScreenFactory() {
			@Override
			public BlockPos screenPosition() {
				return BlockPos.ZERO;
			}

			@Override
			public void writeScreenOpeningData(ServerPlayer serverPlayer, FriendlyByteBuf buffer) {
				buffer.writeBlockPos(BlockPos.ZERO);
			}

			@Override
			public Component getDisplayName() {
				return Component.translatable("gui.justify_portal_gun.server.title");
			}

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inventory, Player ignored) {
				return new PortalServerScreenHandler(id, inventory, BlockPos.ZERO);
			}
		});
		return true;
	}

	public boolean setting(Player player, int id, String value) {
		// Only id 0 is accepted, and the text is capped at 12 characters per option.
		if (id != 0 || !editable(player) || !stillValid(player) || value.length() > COUNT * 12) {
			return false;
		}
		try {
			// The -1 limit keeps trailing empty fields, so "1,2," gives three parts and fails to
			// parse instead of being silently shortened.
			String[] parts = value.split(",", -1);
			if (parts.length != COUNT) {
				return false;
			}
			int[] next = new int[COUNT];
			for (int i = 0; i < COUNT; i++) {
				next[i] = Integer.parseInt(parts[i]);
			}
			PortalConfig.apply(player.level().getServer(), next);
			// The revision wraps at 0x7fff: 32767 goes to 0, so it always fits in the low half.
			revision = revision + 1 & 0x7fff;
			broadcastChanges();
			player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.server.saved"));
			return true;
		} catch (IOException | IllegalArgumentException ignored) {
			player.sendOverlayMessage(Component.translatable("gui.justify_portal_gun.server.failed"));
			return false;
		}
	}
}
