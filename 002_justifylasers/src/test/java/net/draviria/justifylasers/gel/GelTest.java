/*
 * Server-side checks of gel: a thrown blob painting the face it strikes, a dispenser emitting
 * blobs, toxic goo killing a mob, and the tag gun opening its menu on a sneaking fire and shooting
 * the chosen kinds. Blobs are looked up through GelNetwork's per-level collection and matched on
 * the source position they were given. Each test therefore finds its own blobs by the position it
 * passed in, or by the cell its dispenser or player occupies.
 */
package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.network.TagControlPacket;
import net.draviria.justifylasers.network.TagControlPayload;
import net.draviria.justifylasers.registry.ModGels;
import net.draviria.justifylasers.screen.TagGunScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GelTest {
	/** The live blobs whose source is the given position. */
	private static List<GelBlobEntity> blobs(BlockPos source) {
		// A reference can yield null or a removed blob, so both are dropped before the source is
		// compared; BlockPos.equals compares coordinates.
		return StreamSupport.stream(GelNetwork.blobs(TestWorld.level()).spliterator(), false).map(ref -> ref.get())
				.filter(blob -> blob != null && !blob.isRemoved() && blob.source.equals(source)).toList();
	}

	@Test
	void blobThrownAtAWallPaintsThatFace() {
		BlockPos origin = TestWorld.area();
		BlockPos wall = origin.offset(6, 1, 4);
		TestWorld.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
		// The blob starts at the centre of a cell 3.5 blocks west of the wall's west face and
		// moves 0.6 blocks per tick eastward, so it reaches the wall in about six ticks, within
		// the ten that follow.
		assertTrue(GelNetwork.spawn(TestWorld.level(), GelKind.REPULSION, Vec3.atCenterOf(origin.offset(2, 1, 4)), new Vec3(0.6, 0, 0), 0.24F, origin));
		TestWorld.tick(10);
		// An empty list shows the blob was removed when it struck the wall.
		assertTrue(blobs(origin).isEmpty());
		// Paint is kept per chunk under the packed chunk position; the WEST coating is the face
		// that looks toward the blob, and orElseThrow fails the test if that face is unpainted.
		GelPaint.Coating coating = GelNetwork.paint(TestWorld.level()).chunk(ChunkPos.pack(wall)).at(wall).stream()
				.filter(c -> c.face().side() == Direction.WEST).findFirst().orElseThrow();
		// Repulsion gel leaves non-zero blue bits and no orange bits.
		assertNotEquals(0L, coating.blue());
		assertEquals(0L, coating.orange());
	}

	@Test
	void dispenserEmitsBlobsOfItsKind() {
		BlockPos floor = TestWorld.area().offset(4, -1, 4);
		ServerPlayer builder = TestWorld.player(floor.offset(0, 1, -3));
		// The dispenser goes into the cell above the clicked floor, which is the source its blobs
		// carry.
		TestWorld.use(builder, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:propulsion_gel_dispenser")), floor, Direction.UP);
		TestWorld.tick(6);
		List<GelBlobEntity> blobs = blobs(floor.above());
		assertFalse(blobs.isEmpty());
		for (GelBlobEntity blob : blobs) {
			assertEquals(GelKind.PROPULSION, blob.kind());
			// Each blob must be strictly above the base of the dispenser's cell.
			assertTrue(blob.getY() > floor.getY() + 1);
		}
	}

	@Test
	void toxicGooKillsALivingEntityInsideIt() {
		BlockPos pool = TestWorld.area().offset(4, 0, 4);
		TestWorld.level().setBlock(pool, ModGels.GOO_BLOCK.defaultBlockState(), 3);
		Zombie zombie = new Zombie(EntityTypes.ZOMBIE, TestWorld.level());
		// The zombie's feet sit at the bottom of the goo cell, so it is inside the goo, and one
		// tick is enough to kill it.
		zombie.snapTo(pool.getX() + 0.5, pool.getY(), pool.getZ() + 0.5, 0, 0);
		TestWorld.level().addFreshEntity(zombie);
		TestWorld.tick(1);
		assertTrue(zombie.isDeadOrDying());
	}

	@Test
	void tagGunFiresTheChosenGelAndOpensItsMenuWhenSneaking() {
		BlockPos at = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(at);
		player.setGameMode(GameType.CREATIVE);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:tag_gun")));
		// While sneaking, FIRE_RIGHT opens the menu instead of firing.
		player.setShiftKeyDown(true);
		send(player, TagControlPacket.Action.FIRE_RIGHT);
		TagGunScreenHandler menu = assertInstanceOf(TagGunScreenHandler.class, player.containerMenu);
		assertTrue(menu.focusRight());
		// buttonId pairs a side with a kind; true selects the right side, here set to CONVERSION.
		assertTrue(menu.clickMenuButton(player, TagGunScreenHandler.buttonId(true, GelKind.CONVERSION)));
		player.closeContainer();
		// Nothing was fired while sneaking.
		assertTrue(blobs(at).isEmpty());

		player.setShiftKeyDown(false);
		send(player, TagControlPacket.Action.FIRE_RIGHT);
		TestWorld.tick(2);
		send(player, TagControlPacket.Action.FIRE_LEFT);
		// Entity ids rise with each new entity, so sorting by id orders the blobs by shot: the
		// right side's CONVERSION first, then the left side's REPULSION.
		List<GelKind> kinds = blobs(at).stream().sorted(Comparator.comparingInt(GelBlobEntity::getId)).map(GelBlobEntity::kind).toList();
		assertEquals(List.of(GelKind.CONVERSION, GelKind.REPULSION), kinds);
	}

	/**
	 * Wraps the action for the main hand in the payload the client would send, and delivers it as
	 * coming from this player.
	 */
	private static void send(ServerPlayer player, TagControlPacket.Action action) {
		TestWorld.send(player, new TagControlPayload(new TagControlPacket(InteractionHand.MAIN_HAND, action)));
	}
}
