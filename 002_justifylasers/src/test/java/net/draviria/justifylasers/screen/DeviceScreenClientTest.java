/*
 * Runs with a started server and the local client: the host player's server-side actions place and
 * use an excursion funnel, and the tests check the screen and menu the client builds from the
 * packets that follow. openFunnel does that setup at the fixed FLOOR position; leave runs after
 * each test, closes any screen, ticks so the close reaches the server, removes the funnel and puts
 * the host back in survival. One test reads the synced values and clicks the direction button, and
 * the other breaks the funnel and expects both sides back on the inventory menu.
 */
package net.draviria.justifylasers.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.client.screen.FunnelScreen;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs in the client JVM: device screens open on the client from what the host's server side does. */
class DeviceScreenClientTest {
	/**
	 * A stone floor goes here and the funnel on the cell above it, FLOOR.above(), which leave
	 * clears.
	 */
	private static final BlockPos FLOOR = new BlockPos(2048, 64, 0);

	private final MinecraftServer server = Launcher.start(true);
	private final Minecraft client = Minecraft.getInstance();
	/**
	 * Taken as the player the local client controls; the tests compare its menu ids and state with
	 * the client's.
	 */
	private final ServerPlayer host = server.getPlayerList().getPlayers().get(0);

	@AfterEach
	void leave() {
		// Closes on the client first, so the tick below carries the close to the server's menu.
		if (client.gui.screen() != null) client.gui.screen().onClose();
		Launcher.tick(server, 1);
		server.overworld().setBlock(FLOOR.above(), Blocks.AIR.defaultBlockState(), 3);
		host.setGameMode(GameType.SURVIVAL);
	}

	/** The host in creative places a funnel on the floor and uses it with an empty hand; the client gets the packets. */
	private FunnelScreen openFunnel() {
		server.overworld().setBlock(FLOOR, Blocks.STONE.defaultBlockState(), 3);
		host.snapTo(FLOOR.getX() + 0.5, FLOOR.getY() + 1, FLOOR.getZ() + 4.5, 0.0F, 0.0F);
		host.setGameMode(GameType.CREATIVE);
		// Using the funnel item on FLOOR's top face puts the funnel at FLOOR.above(); the
		// empty-hand use on that cell then opens its menu.
		use(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:excursion_funnel"))), FLOOR);
		use(ItemStack.EMPTY, FLOOR.above());
		// One tick delivers the game mode and the menu to the client.
		Launcher.tick(server, 1);
		// The client's player took the creative abilities the server sent with the game mode.
		assertTrue(client.player.isCreative());
		return assertInstanceOf(FunnelScreen.class, client.gui.screen());
	}

	private void use(ItemStack stack, BlockPos pos) {
		host.setItemInHand(InteractionHand.MAIN_HAND, stack);
		// The hit point is the centre of the block's top face: atCenterOf plus 0.5 up.
		host.gameMode.useItemOn(host, server.overworld(), stack, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
	}

	@Test
	void aFunnelsScreenShowsItsServerValuesAndItsButtonReversesTheFunnel() {
		FunnelScreen screen = openFunnel();
		FunnelScreenHandler menu = screen.getMenu();
		assertSame(menu, client.player.containerMenu);
		assertEquals(host.containerMenu.containerId, menu.containerId);
		// These values reach the client from the server-side funnel: length 32, enabled, not
		// reversed.
		assertEquals(32, menu.value(FunnelScreenHandler.LENGTH));
		assertEquals(1, menu.value(FunnelScreenHandler.ENABLED));
		assertEquals(0, menu.value(FunnelScreenHandler.REVERSED));

		// The direction button, clicked at its centre through the screen.
		AbstractWidget button = screen.children().stream().map(AbstractWidget.class::cast)
				.filter(widget -> widget.getMessage().equals(Component.translatable("gui.justify_portal_gun.funnel.direction.0")))
				.findFirst().orElseThrow();
		assertTrue(screen.mouseClicked(new MouseButtonEvent(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0,
				new MouseButtonInfo(0, 0)), false));
		// The tick lets the click's packet reach the server and the changed value sync back to the
		// client's menu.
		Launcher.tick(server, 1);
		assertTrue(((FunnelBlockEntity) server.overworld().getBlockEntity(FLOOR.above())).settings().reversed());
		assertEquals(1, menu.value(FunnelScreenHandler.REVERSED));

		screen.onClose();
		Launcher.tick(server, 1);
		assertNull(client.gui.screen());
		// Closing the screen also closed the server's menu, returning the host to its inventory
		// menu.
		assertSame(host.inventoryMenu, host.containerMenu);
	}

	@Test
	void theClientsScreenClosesWhenTheServerClosesTheMenu() {
		openFunnel();
		// Broken, the funnel no longer holds the server's menu open.
		server.overworld().setBlock(FLOOR.above(), Blocks.AIR.defaultBlockState(), 3);
		// Two ticks: one for the server to drop the menu of the removed block, one for the close
		// to reach the client.
		Launcher.tick(server, 2);
		assertSame(host.inventoryMenu, host.containerMenu);
		assertNull(client.gui.screen());
		assertSame(client.player.inventoryMenu, client.player.containerMenu);
	}
}
