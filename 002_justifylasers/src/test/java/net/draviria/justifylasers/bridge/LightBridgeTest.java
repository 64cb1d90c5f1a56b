/*
 * Checks light-bridge spans that appear after an emitter block is placed and configured and the
 * test world has ticked. The helpers set the emitter block with a facing and settings, and read
 * back every span from LightBridgeNetwork.fields over a box around the emitter. The tests cover
 * four cases: a span of the configured length that an entity can stand on, a span cut short by a
 * block, a switched-off emitter whose empty span is still sent to a nearby player, and a span that
 * enters a linked portal and leaves the other one.
 */
package net.draviria.justifylasers.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.LightBridgeBlock;
import net.draviria.justifylasers.block.entity.LightBridgeBlockEntity;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.network.LightBridgePacket;
import net.draviria.justifylasers.network.LightBridgePayload;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.PortalControlPacket.Action;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Light-bridge spans projected by LightBridgeNetwork's world-tick hook from placed emitters. */
class LightBridgeTest {
	/** An emitter facing the given way, set to the given length. */
	private static void emitter(BlockPos pos, Direction facing, int length) {
		// Flag 3 updates neighbours and sends the change to clients. The FACING value picks the
		// direction the span is projected in.
		TestWorld.level().setBlock(pos, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:light_bridge")
				.defaultBlockState().setValue(LightBridgeBlock.FACING, facing), 3);
		// The cast relies on the placed block having created a LightBridgeBlockEntity at pos.
		LightBridgeBlockEntity bridge = (LightBridgeBlockEntity) TestWorld.level().getBlockEntity(pos);
		// The third argument true switches the emitter on; the third test passes false to get an
		// inactive span.
		bridge.configure(new PortalBridgeSettings(length, PortalBridgeSettings.DEFAULT.rgb(), true, 0));
	}

	private static List<LightBridgeSpan> spans(BlockPos near) {
		// new AABB(near) is the one-block cell, and inflate(20) grows it 20 blocks on every side,
		// so the query covers a 41-block cube around the emitter.
		return LightBridgeNetwork.fields(TestWorld.level(), new AABB(near).inflate(20));
	}

	@Test
	void emitterProjectsASpanOfItsLengthThatHoldsAnEntity() {
		BlockPos at = TestWorld.area().offset(4, 2, 4);
		emitter(at, Direction.EAST, 6);
		// The spans come from a world-tick hook, so nothing can be read back until the world has
		// ticked.
		TestWorld.tick(2);
		List<LightBridgeSpan> spans = spans(at);
		assertEquals(1, spans.size());
		assertTrue(spans.getFirst().active());
		// Nothing lies to the east, so the span reaches the full configured length of 6.
		assertEquals(6.0, spans.getFirst().length(), 1.0E-9);

		Zombie zombie = new Zombie(EntityTypes.ZOMBIE, TestWorld.level());
		// The zombie starts 4.5 blocks east and one block up, which is over the span and inside
		// its 6-block reach, so it can only come to rest on the span.
		zombie.snapTo(at.getX() + 4.5, at.getY() + 1.0, at.getZ() + 0.5, 0.0F, 0.0F);
		TestWorld.level().addFreshEntity(zombie);
		TestWorld.tick(10);
		// After falling, the zombie's feet must sit exactly LightBridgeSpan.TOP above the
		// emitter's y, and it must count as on the ground.
		assertEquals(at.getY() + LightBridgeSpan.TOP, zombie.getY(), 1.0E-6);
		assertTrue(zombie.onGround());
	}

	@Test
	void blockInThePathShortensTheSpan() {
		BlockPos at = TestWorld.area().offset(4, 2, 4);
		emitter(at, Direction.EAST, 6);
		TestWorld.tick(2);
		// With stone at x+4, only cells x+1 to x+3 are free in front of the emitter, so the
		// expected length is 3.
		TestWorld.level().setBlock(at.relative(Direction.EAST, 4), Blocks.STONE.defaultBlockState(), 3);
		// The test waits 11 ticks before checking, so the shorter length is not expected on the
		// very next tick.
		TestWorld.tick(11);
		assertEquals(3.0, spans(at).getFirst().length(), 1.0E-6);
	}

	@Test
	void switchedOffEmitterHoldsNothingAndNearbyPlayersAreSentItsSpan() {
		BlockPos at = TestWorld.area().offset(4, 2, 4);
		// The player stands two blocks under the emitter, close enough to be sent its spans.
		ServerPlayer player = TestWorld.player(at.below(2));
		emitter(at, Direction.EAST, 6);
		var bridge = (LightBridgeBlockEntity) TestWorld.level().getBlockEntity(at);
		// The emitter is reconfigured switched off, with a colour that differs from the default.
		bridge.configure(new PortalBridgeSettings(6, 0x123456, false, 0));
		TestWorld.tick(2);
		LightBridgeSpan span = spans(at).getFirst();
		assertFalse(span.active());
		// A switched-off emitter still reports a span, but it is inactive and has length 0.
		assertEquals(0.0, span.length());
		// A box reaching six blocks east of the emitter contains no collision shapes, so nothing
		// can stand where the bridge would be.
		assertTrue(LightBridgeNetwork.collisions(TestWorld.level(), new AABB(at).expandTowards(6, 0, 0)).isEmpty());

		LightBridgePacket sent = null;
		for (var packet : player.connection.sentPackets)
			if (packet instanceof ClientboundCustomPayloadPacket(LightBridgePayload payload)) sent = payload.packet();
		FriendlyByteBuf buf = new FriendlyByteBuf();
		sent.write(buf);
		// The packet is written to a buffer and read back, and the result must equal the one live
		// span, including its inactive flag and colour.
		assertEquals(List.of(span), new LightBridgePacket(buf).spans());
	}

	@Test
	void spanContinuesOutOfTheExitPortal() {
		BlockPos at = TestWorld.area().offset(16, 0, 16);
		// Two stone walls, each 5 wide and 4 high, stand 5 blocks south and 5 blocks north of the
		// player.
		for (Direction side : new Direction[] {Direction.SOUTH, Direction.NORTH})
			for (int i = -2; i <= 2; i++)
				for (int y = 0; y < 4; y++)
					TestWorld.level().setBlock(at.relative(side, 5).relative(Direction.EAST, i).above(y), Blocks.STONE.defaultBlockState(), 3);
		// Blue on the south wall, orange on the north wall, shot as the client's clicks send them.
		ServerPlayer player = TestWorld.player(at);
		ItemStack gun = new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justifylasers:portal_gun"));
		player.setItemInHand(InteractionHand.MAIN_HAND, gun);
		for (Action shot : new Action[] {Action.FIRE_BLUE, Action.FIRE_ORANGE}) {
			// A yaw of 0 faces south (+Z) and 180 faces north, so blue lands on the south wall and
			// orange on the north wall.
			player.setYRot(shot == Action.FIRE_BLUE ? 0.0F : 180.0F);
			TestWorld.send(player, new PortalControlPayload(new PortalControlPacket(InteractionHand.MAIN_HAND, shot)));
			// Four ticks per shot give the server time to handle the control packet and place the
			// portal.
			TestWorld.tick(4);
		}
		// The pair is looked up on the channel the gun reports for this player's UUID.
		PortalPair pair = PortalNetwork.pair(TestWorld.level(), ((PortalGunItem) gun.getItem()).channel(gun, player.getUUID()));
		assertTrue(pair.linked());

		// The emitter is two blocks south of the player and one block up, facing the blue portal
		// on the south wall.
		BlockPos emitter = at.relative(Direction.SOUTH, 2).above();
		emitter(emitter, Direction.SOUTH, 16);
		TestWorld.tick(2);
		List<LightBridgeSpan> spans = spans(emitter);
		// The world should then hold exactly two spans: one from the emitter into blue, and one
		// out of orange.
		assertEquals(2, spans.size());
		// The span leaving the emitter has no projection; the one out of the exit portal has.
		LightBridgeSpan in = spans.stream().filter(span -> span.projection() == null).findFirst().orElseThrow();
		LightBridgeSpan out = spans.stream().filter(span -> span.projection() != null).findFirst().orElseThrow();
		// The distance from the blue frame to the entering span's starting top point must equal
		// that span's length, so the span ends at the portal.
		assertEquals(pair.blue().distance(in.point(0.0, 0.0, LightBridgeSpan.TOP)), in.length(), 1.0E-6);
		// Orange is on the north wall, so the exit span heads south again, back toward the
		// emitter.
		assertEquals(Direction.SOUTH, out.facing());
		// The exit span starts 0.003 from the orange frame, just off the portal surface.
		assertEquals(0.003, pair.orange().distance(out.point(0.0, 0.0, LightBridgeSpan.TOP)), 1.0E-6);
		// Back across the room, up to the emitter's plate.
		assertEquals(emitter.getZ() - pair.orange().center().z - 0.003, out.length(), 1.0E-6);
	}
}
