/*
 * Decides whether an entity presses a floor button. The accepts method filters by entity kind and
 * button mode. The touches overloads move the entity's box into the button's own frame, centred on
 * the button and unrotated by its mount, then test bottom height, upward speed and horizontal
 * distance from the centre. The active method scans blocks near an entity for pressed buttons and
 * applies both tests to each.
 */
package net.draviria.justifylasers.button;

import net.draviria.justifylasers.block.FloorButtonBlock;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.entity.FrankenturretEntity;
import net.draviria.justifylasers.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.portal.PortalCarry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared contact model for floor buttons: which entities a button mode
 * accepts and whether an entity rests on the button's surface.
 */
public final class FloorButtonContact {
	/**
	 * Whether an entity class is allowed to touch a button of {@code mode}.
	 */
	public static boolean accepts(Entity e, int mode) {
		// Entities being carried, including physical cubes held by a player, never press a button.
		if(!e.isAlive() || e.isSpectator() || PortalCarry.isHeld(e))
			return false;
		if(e instanceof PhysicalCubeEntity cube && cube.isHeld())
			return false;
		boolean ball = e instanceof EdgelessSafetyCubeEntity;
		boolean cube = e instanceof CompanionCubeEntity || e instanceof RefocusingCubeEntity
				|| e instanceof FrankenturretEntity;
		// Mode 1 takes cubes and turrets, mode 2 only the edgeless cube, and any other mode also
		// accepts players.
		return switch(mode) {
			case 1 -> cube;
			case 2 -> ball;
			default -> cube || ball || e instanceof Player;
		};
	}

	/**
	 * Touch test in the button's mounted frame. Entities whose bottom is too far
	 * from the surface, or that move upward fast, do not count.
	 */
	public static boolean touches(Entity e, Vec3 center, int mode, double height) {
		return touches(e, center, mode, height, 1.0);
	}

	public static boolean touches(Entity e, Vec3 center, int mode, double height, double scale) {
		return touches(e, center, mode, height, scale, Direction.UP);
	}

	public static boolean touches(Entity e, Vec3 center, int mode, double height, double scale, Direction mount) {
		// Shifting by the centre puts the button centre at the origin, so the radius test below
		// measures distance from it.
		AABB box = e.getBoundingBox().move(center.reverse());
		var mounted = new AABB(
				DeviceMount.unrotate(new Vec3(box.minX, box.minY, box.minZ), mount),
				DeviceMount.unrotate(new Vec3(box.maxX, box.maxY, box.maxZ), mount));
		// The bottom must lie in a band from 0.14 below to 0.13 above the surface, scaled; with
		// scale 1 and height 0.1 that is -0.04 to 0.23.
		if(mounted.minY < height - 0.14 * scale || mounted.minY > height + 0.13 * scale)
			return false;
		if(DeviceMount.unrotate(e.getDeltaMovement(), mount).y > 0.25)
			return false;
		double r = (mode == 0 ? 0.78 : mode == 1 ? 0.62 : 0.53) * scale;
		// Clamping 0 into each extent picks the box point nearest the centre axis; a box spanning
		// x 0.5 to 1.1 and z -0.2 to 0.5 gives x 0.5, z 0, inside mode 0's 0.78 radius.
		double x = Mth.clamp(0, mounted.minX, mounted.maxX);
		double z = Mth.clamp(0, mounted.minZ, mounted.maxZ);
		return x * x + z * z < r * r;
	}

	private FloorButtonContact() {
	}

	/**
	 * Whether the entity currently touches any pressed floor button around it.
	 */
	public static boolean active(Entity e) {
		Level world = e.level();
		AABB b = e.getBoundingBox();
		// The 0.8 margin around the box reaches buttons beside or under the entity.
		for(BlockPos p : BlockPos.betweenClosed(BlockPos.containing(b.minX - .8, b.minY - .8, b.minZ - .8),
				BlockPos.containing(b.maxX + .8, b.maxY + .8, b.maxZ + .8))) {
			// Unloaded positions are skipped rather than read.
			if(!world.hasChunkAt(p))
				continue;
			BlockState s = world.getBlockState(p);
			if(!(s.getBlock() instanceof FloorButtonBlock) || !s.getValue(FloorButtonBlock.PRESSED))
				continue;
			int mode = s.getValue(FloorButtonBlock.VARIANT);
			int size = s.getValue(FloorButtonBlock.SIZE);
			if(!accepts(e, mode))
				continue;
			BlockPos root = FloorButtonBlock.origin(p, s);
			Vec3 center = FloorButtonBlock.center(root, s);
			// Scale is size / 2, so size 2 uses the unscaled radii and band.
			if(touches(e, center, mode, FloorButtonBlock.surface(mode, true, size), size / 2.0,
					DeviceMount.of(s)))
				return true;
		}
		return false;
	}
}
