/*
 * Adapts the camera to portals and zoom. cameraAperture repeats the camera's block ray with shapes
 * trimmed by PortalNetwork while the focused entity occupies a portal opening. After
 * alignWithEntity, the camera gets an extra position offset and roll from PortalCameraMotion.
 * Field of view passes through PortalControls and then TagControls, and calculateFov alone is then
 * magnified by the laser scope.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.PortalControls;
import net.draviria.justifylasers.loader.neoforge.client.TagControls;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserGunRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserScopeRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalCameraMotion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class PortalCameraMixin {
    // While the focused entity stands in a portal opening, the camera ray ignores the wall around it.
    private BlockHitResult justifylasers$cameraAperture(Level area, ClipContext context) {
        Entity entity = ((Camera) (Object) this).entity();
        // The replacement context always uses VISUAL block shapes and ignores fluids, whatever the
        // original context asked for.
        return entity != null && PortalNetwork.occupiesOpening(entity)
            ? area.clip(new ClipContext(context.getFrom(), context.getTo(), ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, entity) {
                @Override
                public VoxelShape getBlockShape(BlockState state, BlockGetter view, BlockPos pos) {
                    // Shifts the block-local shape by the block position so it shares world
                    // coordinates with the ray's bounding box given to clipCollisions.
                    VoxelShape shape = super.getBlockShape(state, view, pos).move(pos.getX(), pos.getY(), pos.getZ());
                    // The union of the clipped pieces starts empty, so a block whose pieces are
                    // all removed lets the ray pass through.
                    VoxelShape result = Shapes.empty();
                    // The box spans both ray ends plus 0.15 on each side; a ray from (0,64,0) to
                    // (0,64,4) gives a box from (-0.15,63.85,-0.15) to (0.15,64.15,4.15).
                    for (VoxelShape clipped : PortalNetwork.clipCollisions(entity.level(), entity,
                            new AABB(getFrom(), getTo()).inflate(0.15), List.of(shape)))
                        result = Shapes.or(result, clipped);
                    // Moves the result back to block-local coordinates, the form getBlockShape
                    // returns.
                    return result.move(-pos.getX(), -pos.getY(), -pos.getZ());
                }
            })
            : area.clip(context);
    }

    @Shadow protected abstract void setPosition(Vec3 position);

    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow private int matrixPropertiesDirty;

    /**
     * At RETURN, vanilla has already placed and oriented the camera, so the offset and roll are
     * applied on top.
     */
    @Inject(method = "alignWithEntity", at = @At("RETURN"))
    private void justifylasers$continuousEye(float partial, CallbackInfo ci) {
        Camera camera = (Camera) (Object) this;
        Vec3 offset = PortalCameraMotion.offset(camera, partial);
        // Squared-length cutoff of 1e-12 skips offsets shorter than about 1e-6 blocks.
        if (offset.lengthSqr() > 1.0E-12) setPosition(camera.position().add(offset));
        float roll = PortalCameraMotion.roll(camera);
        if (roll != 0.0F) {
            // Rebuilds forward (-Z), up (+Y) and left (-X) from the rolled rotation so the axes
            // match it.
            Quaternionf rotation = camera.rotation().rotateZ(roll);
            forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
            up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
            left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
            // ORs the two lowest bits into matrixPropertiesDirty after the axes change, keeping
            // any bits already set.
            matrixPropertiesDirty |= 3;
        }
    }

    /**
     * Applies to both the world and the HUD field of view; TagControls receives the value
     * PortalControls already adjusted.
     */
    @Inject(method = {"calculateFov", "calculateHudFov"}, at = @At("RETURN"), cancellable = true)
    private void justifylasers$portalZoom(float partial, CallbackInfoReturnable<Float> cir) {
        double fov = PortalControls.fieldOfView(cir.getReturnValue(), partial);
        cir.setReturnValue((float) TagControls.fieldOfView(fov, partial));
    }

    /**
     * Order 1100 runs after injectors at the default order of 1000, so the scope magnifies the
     * portal- and tag-adjusted value.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true, order = 1100)
    private void justifylasers$scopeZoom(float partial, CallbackInfoReturnable<Float> cir) {
        // Without a held scope, the field of view passes through unchanged.
        if (!LaserScopeRenderer.isScopeHeld()) return;
        cir.setReturnValue((float) LaserScopeRenderer.magnifiedFov(cir.getReturnValue(), LaserGunRenderer.aim(partial)));
    }
}
