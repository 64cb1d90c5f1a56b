/*
 * Extends Lithium's chunk-aware block-collision sweeper, matched under either of two package names
 * and applied only if that class exists, so that light-bridge and moving-platform shapes join its
 * results and its shapes are cut back at portal openings. At the head of computeNext, an iterator
 * of those extra shapes is built lazily once per sweeper, and one of its shapes is returned per
 * call until it runs out; after that, Lithium's own block shapes follow. Shapes returned from
 * computeNext and getLastCollision are passed through portal clipping. When extra shapes or a
 * portal opening are involved, collectAll is diverted into draining the sweeper as an iterator, so
 * that batch results also pass through both hooks.
 */
package net.draviria.justifylasers.mixin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.portal.PortalNetwork;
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

/**
 * Adds bridge and moving-platform collisions to Lithium's block-collision
 * sweeper and clips its shapes at portal openings.
 */
@Pseudo
@Mixin(targets = {
    "me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper",
    "net.caffeinemc.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper"
}, remap = false)
public abstract class LithiumBridgeCollisionMixin {
    // The sweeper's level, query box and collision context are captured by Lithium and reused here
    // for every bridge, platform and portal lookup.
    @Shadow
    @Final
    private Level world;
    @Shadow
    @Final
    private AABB box;
    @Shadow
    @Final
    private CollisionContext context;

    // Null until the first computeNext or collectAll call, which builds it from the shadowed box,
    // so it is built at most once for each sweeper.
    @Unique
    private Iterator<VoxelShape> justifylasers$bridges;
    // Stays true once any extra shape has been handed out, so collectAll keeps using the iterator
    // path even after the extra shapes are used up.
    @Unique
    private boolean justifylasers$hasSyntheticShapes;

    @Unique
    private Entity justifylasers$entity() {
        // Null when the collision context is not tied to an entity; portal clipping then receives
        // a null entity, and collectAll skips its portal check.
        return this.context instanceof EntityCollisionContext entityContext
            ? entityContext.getEntity() : null;
    }

    /**
     * Clips each produced shape against portal openings; a shape that is
     * clipped away entirely becomes empty.
     */
    @Inject(method = {"computeNext", "getLastCollision"}, at = @At("RETURN"),
        cancellable = true, remap = false, require = 0)
    private void justifylasers$portalAperture(CallbackInfoReturnable<VoxelShape> callback) {
        // A null result is left unchanged, since there is nothing to clip.
        VoxelShape shape = callback.getReturnValue();
        if (shape != null) {
            // The single shape is wrapped in a list because clipCollisions works on lists; only
            // the first shape it keeps is used.
            var kept = PortalNetwork.clipCollisions(this.world,
                this.justifylasers$entity(), this.box, List.of(shape)).iterator();
            // A shape that is clipped away completely becomes Shapes.empty() rather than a missing
            // value, so the caller still receives a shape.
            callback.setReturnValue(kept.hasNext() ? kept.next() : Shapes.empty());
        }
    }

    /**
     * Emits bridge and moving-platform collision shapes before Lithium's own
     * block shapes.
     */
    @Inject(method = "computeNext", at = @At("HEAD"), cancellable = true, remap = false)
    private void justifylasers$includeBridge(CallbackInfoReturnable<VoxelShape> callback) {
        // Both injected paths build the iterator the same way, so whichever runs first creates it
        // and the other reuses it.
        if (this.justifylasers$bridges == null) {
            this.justifylasers$bridges = MovingPlatforms.append(this.world, this.box,
                LightBridgeNetwork.collisions(this.world, this.box)).iterator();
        }
        // Once the iterator is drained, the callback is left alone and Lithium's own computeNext
        // continues.
        if (this.justifylasers$bridges.hasNext()) {
            this.justifylasers$hasSyntheticShapes = true;
            callback.setReturnValue(this.justifylasers$bridges.next());
        }
    }

    /**
     * Lithium's batched path does not go through {@code computeNext}; when extra
     * shapes or portal clipping are involved, collect through the iterator instead.
     */
    @Inject(method = "collectAll", at = @At("HEAD"), cancellable = true, remap = false)
    private void justifylasers$collectWithBridges(CallbackInfoReturnable<List<VoxelShape>> callback) {
        if (this.justifylasers$bridges == null) {
            this.justifylasers$bridges = MovingPlatforms.append(this.world, this.box,
                LightBridgeNetwork.collisions(this.world, this.box)).iterator();
        }
        // The portal check needs an entity, so a query with no entity never takes the portal
        // branch.
        var entity = this.justifylasers$entity();
        boolean portal = entity != null && PortalNetwork.intersectsOpening(entity, this.box);
        // Lithium's batched collectAll runs only when no portal opening overlaps the box, no extra
        // shape has been emitted and none remains.
        if (!portal && !this.justifylasers$hasSyntheticShapes && !this.justifylasers$bridges.hasNext()) return;
        var shapes = new ArrayList<VoxelShape>();
        ((Iterator<VoxelShape>) (Object) this).forEachRemaining(shapes::add);
        callback.setReturnValue(shapes);
    }
}
