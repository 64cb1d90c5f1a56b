/*
 * Decides whether an entity is pressing a floor button. `accepts` filters entities by the button's
 * variant and rejects held or dead ones. `touches` maps the entity's box into the pad's frame,
 * then checks a height band and a circular footprint. `active` scans pressed button blocks near an
 * entity and chains `accepts` and `touches` using each block's variant, size, centre and facing.
 */
package net.draviria.justifylasers.loader.forge.button;

import net.draviria.justifylasers.loader.forge.block.FloorButtonBlock;
import net.draviria.justifylasers.loader.forge.entity.CompanionCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.EdgelessSafetyCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.forge.entity.PhysicalCubeEntity;
import net.draviria.justifylasers.loader.forge.entity.RefocusingCubeEntity;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.portal.PortalCarry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FloorButtonContact {

	/**
	 * Variant 1 takes only companion, refocusing and turret entities, and variant 2 only the
	 * edgeless cube. Any other variant takes those entities and players.
	 */
	public static boolean accepts(Entity e, int variant) {
		if (!e.isAlive() || e.isSpectator() || PortalCarry.isHeld(e)) return false;
		if (e instanceof PhysicalCubeEntity c && c.isHeld()) return false;
		boolean ball = e instanceof EdgelessSafetyCubeEntity;
		boolean companion = e instanceof CompanionCubeEntity || e instanceof RefocusingCubeEntity
				|| e instanceof FrankenturretEntity;
		return switch (variant) { case 1 -> companion; case 2 -> ball; default -> companion || ball || e instanceof Player; };
	}

	/** Circular footprint plus a thin contact band around the pad surface. */
	public static boolean touches(Entity e, Vec3 origin, int variant, double surfaceY) {
		return touches(e, origin, variant, surfaceY, 1.0);
	}

	public static boolean touches(Entity e, Vec3 origin, int variant, double surfaceY, double scale) {
		return touches(e, origin, variant, surfaceY, scale, Direction.UP);
	}

	public static boolean touches(Entity e, Vec3 origin, int variant, double surfaceY, double scale,
			Direction face) {
		// The origin is subtracted first, so the pad centre is (0,0,0) before unrotating into a
		// frame where the pad faces up.
		AABB w = e.getBoundingBox().move(origin.reverse());  // origin-relative
		AABB b = new AABB(DeviceMount.unrotate(new Vec3(w.minX, w.minY, w.minZ), face),
				DeviceMount.unrotate(new Vec3(w.maxX, w.maxY, w.maxZ), face));
		// The entity's bottom must lie in a narrow band at the surface and it must not be moving away fast.
		if (b.minY < surfaceY - 0.14 * scale || b.minY > surfaceY + 0.13 * scale || DeviceMount.unrotate(e.getDeltaMovement(), face).y > 0.25) return false;
		// The radius shrinks with variant and grows with scale: variant 1 at scale 2 gives 1.24.
		double r = switch (variant) { case 0 -> 0.780; case 1 -> 0.620; default -> 0.530; } * scale;
		// Clamping 0 into each range finds the box point nearest the pad axis; x 0.5..1.1 and z
		// −0.2..0.4 give dx 0.5 and dz 0, and 0.25 < 0.608 touches for variant 0.
		double dx = Mth.clamp(0, b.minX, b.maxX), dz = Mth.clamp(0, b.minZ, b.maxZ);
		return dx * dx + dz * dz < r * r;
	}

	private FloorButtonContact() {}

	public static boolean active(Entity e) {
		Level world = e.level();
		AABB b = e.getBoundingBox();
		// Scanning 0.8 beyond the entity's box reaches button blocks whose footprint extends under
		// it.
		for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(b.minX - .8, b.minY - .8, b.minZ - .8),
				BlockPos.containing(b.maxX + .8, b.maxY + .8, b.maxZ + .8))) {
			// Positions in unloaded chunks are skipped, not read.
			if (!world.hasChunkAt(p)) continue;
			BlockState s = world.getBlockState(p);
			if (!(s.getBlock() instanceof FloorButtonBlock) || !s.getValue(FloorButtonBlock.PRESSED)) continue;
			int variant = s.getValue(FloorButtonBlock.VARIANT), size = s.getValue(FloorButtonBlock.SIZE);
			if (!accepts(e, variant)) continue;
			BlockPos root = FloorButtonBlock.origin(p, s);
			Vec3 origin = FloorButtonBlock.center(root, s);
			// Size 2 maps to scale 1, so size 1 halves the radius and the height band.
			if (touches(e, origin, variant,
					FloorButtonBlock.surface(variant, true, size), size / 2.0, DeviceMount.of(s))) return true;
		}
		return false;
	}
}
