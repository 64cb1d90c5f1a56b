/*
 * Tests the excursion funnel placed by item use on a floor's top face, so it faces UP from the
 * block above the floor. One test checks the span the network records and the span sent to the
 * player, and that reversing it through the funnel's screen menu replaces it. Two others check
 * that an item and a cube spawned above the beam's start rise rather than fall.
 */
package net.draviria.justifylasers.funnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.network.FunnelPayload;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.network.SettingsPayload;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.FunnelScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class FunnelTest {
	/** The funnel spans in the last FunnelPacket the player got. */
	private static List<FunnelSpan> lastSent(ServerPlayer player) {
		// reduce keeps only the last matching payload; orElseThrow fails if the player was sent
		// none.
		return player.connection.sentPackets.stream().filter(p -> p instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof FunnelPayload)
				.map(p -> ((FunnelPayload) ((ClientboundCustomPayloadPacket) p).payload()).packet().fields()).reduce((a, b) -> b).orElseThrow();
	}

	@Test
	void fieldRunsAlongItsFacingAndReversesWithItsSetting() {
		BlockPos floor = TestWorld.area().below();
		ServerPlayer builder = TestWorld.player(floor.above().offset(0, 0, 4));
		// Creative mode for the builder; the other tests place the funnel in the default game
		// mode.
		builder.setGameMode(GameType.CREATIVE);
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:excursion_funnel")), floor, Direction.UP);
		TestWorld.tick(2);
		FunnelSpan span = FunnelNetwork.fields(TestWorld.level()).stream().filter(s -> s.source().equals(floor.above())).findFirst().orElseThrow();
		assertEquals(Direction.UP, span.facing());
		// The field runs straight up for exactly 32 blocks from its source.
		assertEquals(32.0, span.length(), 1.0E-9);
		assertFalse(span.reversed());
		// The builder was sent exactly this one span, the same value the network holds.
		assertEquals(List.of(span), lastSent(builder));

		// A use with an empty hand on the funnel opens its FunnelScreenHandler menu.
		TestWorld.use(builder, ItemStack.EMPTY, floor.above(), Direction.UP);
		assertInstanceOf(FunnelScreenHandler.class, builder.containerMenu);
		// The settings payload names the open menu by container id and sets REVERSED, with an
		// empty text value.
		TestWorld.send(builder, new SettingsPayload(new LaserSettingsPacket(builder.containerMenu.containerId, FunnelScreenHandler.REVERSED, "")));
		TestWorld.tick(1);
		span = lastSent(builder).getFirst();
		assertTrue(span.reversed());
		// The network now holds only the reversed span for this source: the old one was replaced,
		// not kept next to it.
		assertEquals(List.of(span), FunnelNetwork.fields(TestWorld.level()).stream().filter(s -> s.source().equals(floor.above())).toList());
	}

	@Test
	void anItemInTheFieldIsCarriedAlongIt() {
		BlockPos floor = TestWorld.area().below();
		ServerPlayer builder = TestWorld.player(floor.above().offset(0, 0, 4));
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:excursion_funnel")), floor, Direction.UP);
		TestWorld.tick(2);
		FunnelSpan span = FunnelNetwork.fields(TestWorld.level()).stream().filter(s -> s.source().equals(floor.above())).findFirst().orElseThrow();
		// The item starts two blocks above the span's start, inside the upward beam.
		ItemEntity item = new ItemEntity(TestWorld.level(), span.start().x, span.start().y + 2, span.start().z, new ItemStack(Items.SNOWBALL));
		TestWorld.level().addFreshEntity(item);
		double start = item.getY();
		// The upward field lifts the item instead of letting it fall.
		TestWorld.tick(20);
		// A rise of more than a block in twenty ticks shows the beam lifted the item against
		// gravity.
		assertTrue(item.getY() > start + 1, "item at " + item.getY() + ", started at " + start);
		item.discard();
	}

	@Test
	void aCubeInTheFieldIsCarriedAlongIt() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().below();
		ServerPlayer builder = TestWorld.player(floor.above().offset(0, 0, 4));
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:excursion_funnel")), floor, Direction.UP);
		TestWorld.tick(2);
		FunnelSpan span = FunnelNetwork.fields(TestWorld.level()).stream().filter(s -> s.source().equals(floor.above())).findFirst().orElseThrow();
		CompanionCubeEntity cube = new CompanionCubeEntity(ModPortals.COMPANION_CUBE, TestWorld.level());
		// The cube starts two blocks above the span's start, on the beam's axis.
		cube.setPos(span.start().x, span.start().y + 2, span.start().z);
		TestWorld.level().addFreshEntity(cube);
		double start = cube.getY();
		try {
			// Gravity off, it rides up the field's axis instead of falling.
			TestWorld.tick(20);
			assertTrue(cube.getY() > start + 2, "cube at " + cube.getY() + ", started at " + start);
			// x and z stay on the axis to within 1e-6, so the cube moves only upward along it.
			assertEquals(span.start().x, cube.getX(), 1.0E-6);
			assertEquals(span.start().z, cube.getZ(), 1.0E-6);
		} finally {
			cube.discard();
		}
	}
}
