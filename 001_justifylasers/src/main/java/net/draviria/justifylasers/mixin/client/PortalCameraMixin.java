/*
 * Adjusts the client camera for portals and aiming. While the camera's entity stands in a portal
 * opening, third-person distance clipping treats block parts removed by portals as empty. World
 * and HUD field of view both pass through the portal and tag adjustments, and the world one is
 * then narrowed by a held scope. After the camera aligns with its entity, an offset and a roll
 * from PortalCameraMotion are applied and the shadowed direction vectors are rebuilt to match.
 */
package net.draviria.justifylasers.mixin.client;

import java.util.List;

import net.draviria.justifylasers.client.PortalControls;
import net.draviria.justifylasers.client.TagControls;
import net.draviria.justifylasers.client.render.LaserGunRenderer;
import net.draviria.justifylasers.client.render.LaserScopeRenderer;
import net.draviria.justifylasers.client.render.PortalCameraMotion;
import net.draviria.justifylasers.portal.PortalNetwork;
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
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class PortalCameraMixin {
    /**
     * Shadowed direction vectors that the roll step rebuilds in place from the rolled rotation.
     */
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow private int matrixPropertiesDirty;

    /** While the focused entity stands in a portal opening, the clip ignores block parts cut away by portals. */
    @Redirect(method = "getMaxZoom", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
    private BlockHitResult justifylasers$cameraAperture(Level area, ClipContext context) {
        Entity focused = ((Camera) (Object) this).entity();
        if (focused == null || !PortalNetwork.occupiesOpening(focused)) return area.clip(context);

        // Keeps the vanilla endpoints and entity, but uses VISUAL block shapes, ignores fluids and
        // filters each block shape through portal clipping.
        ClipContext transparent_windows = new ClipContext(context.getFrom(), context.getTo(),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, focused) {
            @Override public VoxelShape getBlockShape(BlockState state, BlockGetter view, BlockPos pos) {
                // Block shapes are local to their block, while clipCollisions works with a
                // world-space box, so the shape is moved into world coordinates first and moved
                // back at the end. For example, a full cube at (5,64,-3) is clipped as the box
                // from (5,64,-3) to (6,65,-2).
                VoxelShape shape = super.getBlockShape(state, view, pos).move(pos.getX(), pos.getY(), pos.getZ());
                VoxelShape visible = Shapes.empty();
                // The query box spans the whole ray, grown by 0.15 on every side. Every clipped
                // piece returned is unioned, so an empty result makes the block transparent to the
                // ray.
                for (VoxelShape clipped : PortalNetwork.clipCollisions(focused.level(), focused,
                        new AABB(getFrom(), getTo()).inflate(0.15), List.of(shape))) {
                    visible = Shapes.or(visible, clipped);
                }
                return visible.move(-pos.getX(), -pos.getY(), -pos.getZ());
            }
        };
        return area.clip(transparent_windows);
    }

    @Inject(method = {"calculateFov", "calculateHudFov"}, at = @At("RETURN"), cancellable = true)
    private void justifylasers$portalZoom(float delta, CallbackInfoReturnable<Float> cir) {
        // Applied to both the world and HUD field of view. The portal adjustment runs first, and
        // its result feeds the tag adjustment.
        double portal = PortalControls.fieldOfView(cir.getReturnValue(), delta);
        cir.setReturnValue((float) TagControls.fieldOfView(portal, delta));
    }

    /**
     * Order 1100 places this after default-order injectors such as the one above, so the scope
     * magnifies the already portal- and tag-adjusted value. Only the world field of view is
     * magnified, not the HUD one.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true, order = 1100)
    private void justifylasers$scopeZoom(float delta, CallbackInfoReturnable<Float> cir) {
        if (LaserScopeRenderer.isScopeHeld()) {
            double fov = LaserScopeRenderer.magnifiedFov(cir.getReturnValue(), LaserGunRenderer.aim(delta));
            cir.setReturnValue((float) fov);
        }
    }

    @Shadow protected abstract void setPosition(Vec3 position);

    @Inject(method = "alignWithEntity", at = @At("RETURN"))
    private void justifylasers$continuousEye(float delta, CallbackInfo ci) {
        Camera c = (Camera) (Object) this;
        Vec3 offset = PortalCameraMotion.offset(c, delta);
        // A squared length above 1e-12 means an offset longer than 1e-6 blocks; any smaller offset
        // leaves the vanilla position untouched.
        if (offset.lengthSqr() > 1e-12) setPosition(c.position().add(offset));

        float roll = PortalCameraMotion.roll(c);
        // A roll of exactly zero leaves vanilla's rotation and direction vectors as they are.
        if (roll == 0f) return;
        // JOML rotateZ rolls the quaternion about its view axis. The three vectors are then
        // rebuilt from the fixed base axes (forward -Z, up +Y, left -X) rather than rotated from
        // their current values.
        Quaternionf rotation = c.rotation().rotateZ(roll);
        forwards.set(0f, 0f, -1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(-1f, 0f, 0f).rotate(rotation);
        // Sets the two lowest bits of matrixPropertiesDirty now that the direction vectors have
        // changed.
        matrixPropertiesDirty |= 3;
    }
}
