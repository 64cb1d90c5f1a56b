/*
 * Drives the client's real mouse and key input at entities in front of the host. A right click
 * picks up a companion cube and a second drops it, and a left click hurts a zombie. A left click
 * while walking or sprinting into a cube kicks it, and the sprinting kick must slide it more than
 * 1.3 times as far in 10 ticks.
 */
package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client's mouse buttons on the entity the crosshair is on: its interact and attack packets reach it on the server. */
class EntityClickClientTest {
	/** A companion cube placed on the floor two cells south of the host, who looks at it. */
	private static CompanionCubeEntity cubeAhead(BlockPos stand) {
		ClientTestWorld.moveHost(stand);
		BlockPos floor = stand.offset(0, -1, 2);
		ClientTestWorld.use(ClientTestWorld.item("companion_cube"), floor, Direction.UP);
		CompanionCubeEntity cube = ClientTestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(floor.above())).get(0);
		// Three ticks sync the cube to the client before the host looks at its centre.
		ClientTestWorld.tick(3);
		ClientTestWorld.lookAt(cube.getBoundingBox().getCenter());
		return cube;
	}

	private static void click(int button) {
		ClientTestWorld.pressMouse(button);
		try {
			ClientTestWorld.tick(1);
		} finally {
			// The button is released in finally, so a failing tick does not leave it held for
			// later tests.
			ClientTestWorld.releaseMouse(button);
		}
	}

	@Test
	void aRightClickPicksUpACompanionCubeAndAnotherDropsIt() {
		CompanionCubeEntity cube = cubeAhead(ClientTestWorld.area().offset(8, 0, 8));
		try {
			click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
			ClientTestWorld.tick(5);
			assertSame(ClientTestWorld.host(), cube.holder());
			click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
			ClientTestWorld.tick(2);
			assertFalse(cube.isHeld());
		} finally {
			cube.discard();
			ClientTestWorld.tick(1);
		}
	}

	@Test
	void aLeftClickHurtsAZombie() {
		BlockPos stand = ClientTestWorld.area().offset(8, 0, 8);
		ClientTestWorld.moveHost(stand);
		Zombie zombie = new Zombie(EntityTypes.ZOMBIE, ClientTestWorld.level());
		// The zombie stands two cells south of the host's cell, centred, and is turned north by
		// yaw 180.
		zombie.snapTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 2.5, 180.0F, 0.0F);
		ClientTestWorld.level().addFreshEntity(zombie);
		try {
			ClientTestWorld.tick(3);
			ClientTestWorld.lookAt(zombie.getBoundingBox().getCenter());
			click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			ClientTestWorld.tick(1);
			assertTrue(zombie.getHealth() < zombie.getMaxHealth());
		} finally {
			zombie.discard();
			ClientTestWorld.tick(1);
		}
	}

	/** How far a cube kicked by the host, walking (or sprinting) at it, slides in 10 ticks. */
	private static double kick(boolean sprint) {
		CompanionCubeEntity cube = cubeAhead(ClientTestWorld.area().offset(8, 0, 8));
		try {
			ClientTestWorld.press(GLFW.GLFW_KEY_W);
			if (sprint) ClientTestWorld.press(GLFW.GLFW_KEY_LEFT_CONTROL);
			ClientTestWorld.tick(2);
			// After two ticks with W held, plus left control when sprint is asked for, the server
			// host must be sprinting exactly when sprint is true.
			assertTrue(ClientTestWorld.host().isSprinting() == sprint);
			click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			ClientTestWorld.release(GLFW.GLFW_KEY_LEFT_CONTROL);
			// The start point is taken one tick after the click, so the distance counts only the
			// slide over the next 10 ticks.
			ClientTestWorld.tick(1);
			Vec3 from = cube.position();
			ClientTestWorld.tick(10);
			assertFalse(ClientTestWorld.host().isSprinting());
			return cube.position().subtract(from).horizontalDistance();
		} finally {
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			// The keys are released again in finally, so an early failure leaves no key down for
			// the next kick.
			ClientTestWorld.release(GLFW.GLFW_KEY_LEFT_CONTROL);
			cube.discard();
			ClientTestWorld.tick(1);
		}
	}

	@Test
	void aSprintingKickSendsACubeFasterThanAWalkingOne() {
		double walking = kick(false);
		double sprinting = kick(true);
		assertTrue(walking > 0.5, "walking kick " + walking);
		// For example, a walking slide of 0.6 needs a sprinting slide above 0.78.
		assertTrue(sprinting > 1.3 * walking, "sprinting " + sprinting + ", walking " + walking);
	}
}
