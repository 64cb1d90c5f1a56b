/*
 * Hooks Lithium's collision sweeper, which is itself an iterator of shapes. Its first computeNext
 * or collectAll call builds one lazy iterator of bridge and moving-platform shapes, and
 * computeNext hands those out before Lithium's own sweep. Shapes returned by computeNext or
 * getLastCollision are clipped through PortalNetwork. collectAll is taken over only when a portal
 * opening or bridge shapes are involved. It then drains the sweeper so every shape passes through
 * the computeNext hooks.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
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
 * Lithium's collision sweeper bypasses the Level collision methods, so light
 * bridge and moving platform shapes are added to it here and its results are
 * clipped at portal openings, as {@link LightBridgeCollisionMixin} does for
 * vanilla. Both the old and the new Lithium package names are targeted.
 */
@Pseudo
@Mixin(targets = {
        "me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper",
        "net.caffeinemc.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper"
}, remap = false)
public abstract class LithiumBridgeCollisionMixin {
    @Shadow
    @Final
    private Level world;
    @Shadow
    @Final
    private AABB box;
    @Shadow
    @Final
    private CollisionContext context;
    // Built once per sweeper and consumed as computeNext returns its shapes; null means not yet
    // built.
    @Unique
    private Iterator<VoxelShape> justifylasers$bridges;
    // Set once a bridge or platform shape has been returned, and never cleared afterwards.
    @Unique
    private boolean justifylasers$hasSyntheticShapes;

    @Unique
    private Entity justifylasers$entity() {
        return context instanceof EntityCollisionContext entityContext ? entityContext.getEntity() : null;
    }

    // require = 0 lets this apply even if neither method name exists in the loaded Lithium
    // version.
    @Inject(method = {"computeNext", "getLastCollision"}, at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void justifylasers$portalAperture(CallbackInfoReturnable<VoxelShape> cir) {
        VoxelShape shape = cir.getReturnValue();
        // A null return passes through unchanged and is never clipped.
        if (shape == null) {
            return;
        }

        // The single shape is wrapped in a list so it can reuse the Iterable-based portal clip.
        // Only the first shape the clip yields is kept, and if clipping removes it entirely the
        // result is an empty shape.
        Iterator<VoxelShape> clipped = PortalNetwork.clipCollisions(world, justifylasers$entity(), box, List.of(shape)).iterator();
        cir.setReturnValue(clipped.hasNext() ? clipped.next() : Shapes.empty());
    }

    @Inject(method = "computeNext", at = @At("HEAD"), cancellable = true, remap = false)
    private void justifylasers$includeBridge(CallbackInfoReturnable<VoxelShape> cir) {
        if (justifylasers$bridges == null) {
            // Bridge shapes for the sweep box are built first, then moving-platform shapes are
            // appended to them.
            justifylasers$bridges = MovingPlatforms.append(world, box, LightBridgeNetwork.collisions(world, box)).iterator();
        }

        // Cancelling at HEAD returns each pending synthetic shape before Lithium's own sweep
        // starts, so they come first in iteration order.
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
        // Lithium's own collectAll runs only when no portal opening meets the box, no synthetic
        // shape has been returned yet, and none remain pending.
        if (!portal && !justifylasers$hasSyntheticShapes && !justifylasers$bridges.hasNext()) {
            return;
        }

        // The sweeper itself is an iterator; drain it so the synthetic shapes are included.
        ArrayList<VoxelShape> result = new ArrayList<>();
        ((Iterator<VoxelShape>) (Object) this).forEachRemaining(result::add);
        // The drained list replaces Lithium's result, with the synthetic shapes first and then the
        // swept block shapes.
        cir.setReturnValue(result);
    }
}
