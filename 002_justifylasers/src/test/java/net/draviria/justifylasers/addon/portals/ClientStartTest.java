/*
 * Checks that a funnel placed on the integrated server of a JVM started as a client becomes a
 * funnel field in the client's own level. The host places it on a stone block, the client level is
 * still empty right after, and ticking the server makes a field appear whose source is the cell
 * above that block.
 */
package net.draviria.justifylasers.addon.portals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Runs in its own JVM, started as a client (the agent's "=client"); see 002's pom. */
class ClientStartTest {
	@Test
	void theClientGetsTheFunnelFieldsItsServerBuilds() {
		MinecraftServer server = Launcher.start(true);
		Minecraft client = Minecraft.getInstance();
		// The first listed player is the local player's server side, present because the program
		// was started as a client.
		ServerPlayer host = server.getPlayerList().getPlayers().get(0);
		BlockPos floor = new BlockPos(0, 64, 4);
		// The host stands at z 0.5, three and a half blocks north of the floor block at z 4.
		host.snapTo(0.5, 65, 0.5, 0.0F, 0.0F);
		server.overworld().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
		ItemStack funnel = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:excursion_funnel")));
		host.setItemInHand(InteractionHand.MAIN_HAND, funnel);
		// The hit point is the block centre plus 0.5 up, the middle of its top face, as a click on
		// the UP face would give.
		host.gameMode.useItemOn(host, server.overworld(), funnel, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
		assertTrue(FunnelNetwork.fields(client.level).isEmpty());
		// The server's FunnelPackets reach the client's receiver, which fills the client level's fields.
		Launcher.tick(server, 3);
		assertTrue(FunnelNetwork.fields(client.level).stream().anyMatch(field -> field.source().equals(floor.above())));
	}
}
