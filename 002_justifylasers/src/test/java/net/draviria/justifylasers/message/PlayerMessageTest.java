/*
 * Checks which system chat packets the server sends a player for two actions: using the
 * configurator item in the air, and using an empty hand on a rail emitter that has no partner.
 * Each case reads the player's sent packets through the messages helper, which keeps only the
 * system chat packets in the order they were sent. The packet's boolean marks an overlay line
 * (true) or a chat line (false).
 */
package net.draviria.justifylasers.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The program's messages to a player go out on its connection as the game's system chat packets. */
class PlayerMessageTest {
	/**
	 * Filters by type and keeps the send order, so the assertions compare exact lists and fail on
	 * any extra or missing message.
	 */
	private static List<ClientboundSystemChatPacket> messages(ServerPlayer player) {
		return player.connection.sentPackets.stream().filter(ClientboundSystemChatPacket.class::isInstance)
				.map(ClientboundSystemChatPacket.class::cast).toList();
	}

	@Test
	void theConfiguratorsHelpIsAnOverlayLineAndAnUnpairedRailEmittersAnswerAChatLine() {
		BlockPos at = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(at.offset(0, 0, -2));
		ItemStack configurator = new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:configurator"));
		player.setItemInHand(InteractionHand.MAIN_HAND, configurator);
		player.gameMode.useItem(player, TestWorld.level(), configurator, InteractionHand.MAIN_HAND);
		assertEquals(List.of(new ClientboundSystemChatPacket(Component.translatable("message.justify_portal_gun.configurator_help"), true)),
				messages(player));

		// Drops the help packet so the next assertion sees only what the emitter sends.
		player.connection.sentPackets.clear();
		player.setGameMode(GameType.CREATIVE);
		TestWorld.level().setBlock(at, ModPortals.RAIL_EMITTER.defaultBlockState(), 3);
		TestWorld.use(player, ItemStack.EMPTY, at, Direction.NORTH);
		assertEquals(List.of(new ClientboundSystemChatPacket(Component.translatable("gui.justify_portal_gun.rail.unpaired"), false)),
				messages(player));
	}
}
