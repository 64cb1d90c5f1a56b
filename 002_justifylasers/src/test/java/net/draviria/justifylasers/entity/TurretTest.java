package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class TurretTest {
	private static TurretEntity place(ServerPlayer player, BlockPos floor) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:turret")), floor, Direction.UP);
		return TestWorld.level().getEntitiesOfClass(TurretEntity.class, new AABB(floor.above())).get(0);
	}

	/**
	 * Runs the turret's own tick. Without the PhysX natives a world tick holding a physical body
	 * stops in RigidBodyWorld, so the world is not ticked; the turret stays on the ground where the
	 * physics step would leave it, and gets the step's end as RigidBodyWorld gives it.
	 */
	private static void live(TurretEntity turret, int ticks) {
		for (int i = 0; i < ticks; i++) {
			turret.setOnGround(true);
			turret.tick();
			turret.physicsTickEnd();
		}
	}

	@Test
	void aTurretShootsTheLivingTargetInItsSightAndATippedTurretStops() {
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -5));
		TurretEntity turret = place(player, floor);
		try {
			// It faces the player who placed it, deploys for 12 ticks, then fires.
			live(turret, 40);
			assertEquals(TurretEntity.Mode.TRACKING, turret.mode());
			assertTrue(turret.shots() > 0);
			assertTrue(player.getHealth() < player.getMaxHealth());

			// Laid on its back it tips, sprays for 60 ticks and disables itself.
			turret.orient(turret.getYRot(), 90);
			live(turret, 5);
			assertEquals(TurretEntity.Mode.TIPPED, turret.mode());
			live(turret, 60);
			assertEquals(TurretEntity.Mode.DISABLED, turret.mode());
			int shots = turret.shots();
			live(turret, 10);
			assertEquals(shots, turret.shots());
		} finally {
			turret.discard();
		}
	}
}
