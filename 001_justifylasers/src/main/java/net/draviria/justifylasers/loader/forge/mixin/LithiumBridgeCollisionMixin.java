/*
 * Hooks the block-collision sweeper class used by the Lithium library so its fast path sees the
 * same extra shapes as the vanilla chain. Both package names are listed, and @Pseudo lets the
 * mixin load when the target class is absent. computeNext first hands out every bridge and
 * platform shape from one lazily built iterator, and only then lets the sweeper walk its blocks.
 * Each block shape that computeNext or getLastCollision returns is clipped against portal
 * openings. collectAll takes the library's bulk path only when no portal, bridge or platform shape
 * is involved. Otherwise it drains the sweeper element by element through computeNext, so the
 * hooks above still run.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.draviria.justifylasers.loader.forge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo @Mixin(targets = {
		"me/jellysquid/mods/lithium/common/entity/movement/ChunkAwareBlockCollisionSweeper",
		"net/caffeinemc/mods/lithium/common/entity/movement/ChunkAwareBlockCollisionSweeper"}, remap = false)
public abstract class LithiumBridgeCollisionMixin {
	@Shadow @Final private Level world;
	@Shadow @Final private AABB box;
	@Shadow @Final private CollisionContext context;

	// Built once per sweeper and shared by computeNext and collectAll, so synthetic shapes are
	// handed out only once.
	@Unique private Iterator<VoxelShape> justifylasers$bridges;
	// Stays true once any synthetic shape was returned, so collectAll still avoids the bulk path
	// after the iterator is exhausted.
	@Unique private boolean justifylasers$hasSyntheticShapes;

	@Unique
	private Entity justifylasers$entity() {
		// Yields null for a context not bound to an entity, and PortalNetwork receives that null.
		return context instanceof EntityCollisionContext entityContext ? entityContext.getEntity() : null;
	}

	// require = 0 lets loading go on if either method name is missing. A HEAD cancellation in
	// includeBridge returns before this hook, so bridge and platform shapes skip portal clipping.
	@Inject(method = {"computeNext", "getLastCollision"}, at = @At("RETURN"), cancellable = true, remap = false, require = 0)
	private void justifylasers$portalAperture(CallbackInfoReturnable<VoxelShape> cir) {
		VoxelShape shape = cir.getReturnValue();
		if (shape == null) return;
		Iterator<VoxelShape> shapes = PortalNetwork.clipCollisions(
				world, justifylasers$entity(), box, List.of(shape)).iterator();
		// When clipping removes the whole shape, Shapes.empty() is returned rather than null, so
		// the caller still gets a value.
		cir.setReturnValue(shapes.hasNext() ? shapes.next() : Shapes.empty());
	}

	@Inject(method = "computeNext", at = @At("HEAD"), cancellable = true, remap = false)
	private void justifylasers$includeBridge(CallbackInfoReturnable<VoxelShape> cir) {
		if (justifylasers$bridges == null) {
			justifylasers$bridges = MovingPlatforms.append(world, box, LightBridgeNetwork.collisions(world, box)).iterator();
		}
		// While synthetic shapes remain, the sweeper's own block walk is skipped entirely.
		if (justifylasers$bridges.hasNext()) {
			justifylasers$hasSyntheticShapes = true;
			cir.setReturnValue(justifylasers$bridges.next());
		}
	}

	@Inject(method = "collectAll", at = @At("HEAD"), cancellable = true, remap = false)
	private void justifylasers$collectWithBridges(CallbackInfoReturnable<List<VoxelShape>> cir) {
		if (justifylasers$bridges == null) {
			justifylasers$bridges = MovingPlatforms.append(world, box, LightBridgeNetwork.collisions(world, box)).iterator();
		}

		Entity entity = justifylasers$entity();
		boolean portal = entity != null && PortalNetwork.intersectsOpening(entity, box);
		// Falls back to the library's own collectAll only if no portal opening meets the box and
		// no synthetic shape was, or will be, produced.
		if (!portal && !justifylasers$hasSyntheticShapes && !justifylasers$bridges.hasNext()) return;

		ArrayList<VoxelShape> result = new ArrayList<>();
		((Iterator<VoxelShape>) this).forEachRemaining(result::add);
		cir.setReturnValue(result);
	}
}
