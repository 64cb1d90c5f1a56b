package net.draviria.justifylasers.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class FaithLaunchClientTest {
	@Test
	void aPlayerOnAFaithPlateIsLaunchedOnItsClient() {
		BlockPos o = ClientTestWorld.area();
		ClientTestWorld.moveHost(o.offset(4, 0, 1));
		ClientTestWorld.use(ClientTestWorld.item("faith_plate"), o.offset(4, -1, 4), Direction.UP);
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) ClientTestWorld.level().getBlockEntity(o.offset(4, 0, 4));
		plate.target(o.offset(4, 0, 24));
		// On the plate before it is ready to launch (45 ticks after it switched on).
		ClientTestWorld.moveHost(o.offset(4, 1, 4));
		LocalPlayer player = Minecraft.getInstance().player;
		for (int i = 0; i < 60 && !FaithMotion.active(player); i++) ClientTestWorld.tick(1);
		assertTrue(FaithMotion.active(player));
		assertEquals(plate.target(), FaithMotion.existing(player).flight.target());
		assertTrue(ClientTestWorld.clientLevel().hasChunkAt(o.offset(4, 0, 24)));
	}
}
