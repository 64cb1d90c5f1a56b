/*
 * Places turrets by using their items on a floor and ticks the server world to check their
 * behaviour. One turret deploys and shoots a zombie, one is knocked onto its back and tips, and
 * four standing in a row form a chorus. Each test asks PhysicsPlatform for its physics first. Each
 * test discards its entities in a finally block, so a failed assertion doesn't leave turrets
 * behind in the shared test area.
 */
package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Turrets placed from their items, living through world ticks: RigidBodyWorld grounds them and ends their physics step. */
class TurretTest {
	/**
	 * Uses the named item on the top face of floor, so the turret appears in the block above it,
	 * and returns the first turret found there; get(0) throws if placing spawned none.
	 */
	private static TurretEntity place(ServerPlayer player, String item, BlockPos floor) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:" + item)), floor, Direction.UP);
		return TestWorld.level().getEntitiesOfClass(TurretEntity.class, new AABB(floor.above())).get(0);
	}

	@Test
	void aPlacedTurretDeploysAtTheZombieInFrontOfItAndShootsIt() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		// The player stands six blocks north (negative z) of the turret's block.
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -6));
		// It faces the player who placed it; the zombie stands between them.
		TurretEntity turret = place(player, "turret", floor);
		Zombie zombie = new Zombie(EntityTypes.ZOMBIE, TestWorld.level());
		// The zombie's centre is at floor.z - 2.5, three blocks north of the turret's centre and
		// so between turret and player.
		zombie.snapTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 2.5, 0.0F, 0.0F);
		TestWorld.level().addFreshEntity(zombie);
		try {
			TestWorld.tick(40);
			assertTrue(turret.onGround());
			assertEquals(TurretEntity.Mode.TRACKING, turret.mode());
			assertTrue(turret.shots() > 0);
			assertTrue(zombie.getHealth() < zombie.getMaxHealth());
			// Full player health shows no shot passed the zombie and reached the player standing
			// behind it.
			assertEquals(player.getMaxHealth(), player.getHealth());
		} finally {
			turret.discard();
			zombie.discard();
		}
	}

	@Test
	void aTurretLyingOnItsBackTipsSpraysAndDisablesItself() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -5));
		TurretEntity turret = place(player, "turret", floor);
		try {
			// Pitch 90 lays the turret on its back; five ticks are enough for it to register as
			// TIPPED.
			turret.orient(turret.getYRot(), 90);
			TestWorld.tick(5);
			assertEquals(TurretEntity.Mode.TIPPED, turret.mode());
			TestWorld.tick(60);
			assertEquals(TurretEntity.Mode.DISABLED, turret.mode());
			// The shot count taken once DISABLED must stay the same over the next ten ticks: a
			// disabled turret fires no more.
			int shots = turret.shots();
			assertTrue(shots > 0);
			TestWorld.tick(10);
			assertEquals(shots, turret.shots());
		} finally {
			turret.discard();
		}
	}

	@Test
	void fourDifferentTurretsStandingInARowFormAChorus() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -5));
		// Four turrets two blocks apart along x; list order is the order of the expected chorus
		// parts 0 to 3.
		List<TurretEntity> turrets = List.of(place(player, "different_turret", floor), place(player, "different_turret", floor.offset(2, 0, 0)),
				place(player, "different_turret", floor.offset(4, 0, 0)), place(player, "different_turret", floor.offset(6, 0, 0)));
		try {
			TestWorld.tick(30);
			TurretEntity leader = turrets.get(0);
			for (int part = 0; part < 4; part++) {
				// Every member, the leader included, must name the first turret as leader and its
				// own index as part.
				assertEquals(leader.getId(), turrets.get(part).chorusLeader());
				assertEquals(part, turrets.get(part).chorusPart());
			}
		} finally {
			turrets.forEach(TurretEntity::discard);
		}
	}
}
