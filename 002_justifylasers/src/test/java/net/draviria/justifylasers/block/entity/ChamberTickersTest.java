package net.draviria.justifylasers.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ChamberTickersTest {
	private static ItemStack item(String id) {
		return new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:" + id));
	}

	/** The target id in the last update of the block entity at pos that the player was sent. */
	private static int sentTarget(ServerPlayer player, BlockPos pos) {
		int target = -2;
		for (var packet : player.connection.sentPackets)
			if (packet instanceof ClientboundBlockEntityDataPacket update && update.pos().equals(pos)) target = update.tag().getIntOr("TargetId", -2);
		return target;
	}

	@Test
	void turretFactoryClockRunsWhileItsControlAllowsIt() {
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(o.offset(0, 0, -6));
		TestWorld.use(player, item("turret_factory"), o.below(), Direction.UP);
		var factory = (TurretFactoryBlockEntity) TestWorld.level().getBlockEntity(o);
		assertFalse(factory.audible());
		TestWorld.tick(21);
		assertTrue(factory.audible());
		assertEquals(1.0, factory.animationSeconds(0), 1e-9);

		// Control 1 runs only with power: unpowered, the clock holds still.
		factory.setting(1, 1);
		TestWorld.tick(10);
		assertEquals(1.0, factory.animationSeconds(0), 1e-9);
		// A pressed standing button beside the front row powers it within the ticker's 5-tick check.
		TestWorld.use(player, item("standing_button"), o.offset(-1, -1, 0), Direction.UP);
		TestWorld.use(player, ItemStack.EMPTY, o.offset(-1, 1, 0), Direction.NORTH);
		TestWorld.tick(5);
		assertEquals(1, factory.value(2));
		double resumed = factory.animationSeconds(0);
		TestWorld.tick(10);
		assertEquals(resumed + 0.5, factory.animationSeconds(0), 1e-9);
	}

	@Test
	void gladosTurnsToTheNearestPlayerWithinRange() {
		BlockPos o = TestWorld.area().offset(16, 0, 16);
		BlockPos root = o.above(12);
		TestWorld.level().setBlock(root.above(), Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer placer = TestWorld.player(o.offset(0, 0, -12));
		TestWorld.use(placer, item("glados"), root.above(), Direction.DOWN);
		var glados = (CeilingNpcBlockEntity) TestWorld.level().getBlockEntity(root);
		// She faces the placer (north); a player to her east is nearer.
		ServerPlayer east = TestWorld.player(o.offset(6, 0, 0));
		TestWorld.tick(20);
		assertEquals(east.getId(), sentTarget(placer, root));
		assertTrue(glados.yaw(1) < -30);

		// Beyond 24 blocks a player is out of range, and the placer is the nearest left.
		east.snapTo(o.getX() + 30.5, o.getY(), o.getZ() + 0.5, 0, 0);
		TestWorld.tick(10);
		assertEquals(placer.getId(), sentTarget(placer, root));
	}

	@Test
	void securityCameraTurnsToTheNearestPlayerItCanSee() {
		BlockPos o = TestWorld.area().offset(16, 0, 8);
		for (int y = 0; y < 3; y++) TestWorld.level().setBlock(o.above(y), Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer far = TestWorld.player(o.offset(6, 0, 10));
		TestWorld.use(far, item("security_camera"), o.above(), Direction.SOUTH);
		var camera = (ChamberDecorBlockEntity) TestWorld.level().getBlockEntity(o.offset(0, 1, 1));
		ServerPlayer near = TestWorld.player(o.offset(-4, 0, 5));
		TestWorld.tick(15);
		// Facing south, the nearer player to the west is to the camera's right-hand (negative) side.
		assertTrue(camera.yaw(1) < -0.3F);

		// A wall hides the nearer player, so the camera turns to the farther one it can see.
		for (int y = 0; y < 4; y++) for (int z = 3; z < 8; z++) TestWorld.level().setBlock(o.offset(-2, y, z), Blocks.STONE.defaultBlockState(), 3);
		TestWorld.tick(15);
		assertTrue(camera.yaw(1) > 0.3F);
	}
}
