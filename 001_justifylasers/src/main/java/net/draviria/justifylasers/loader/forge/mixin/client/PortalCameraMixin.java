/*
 * Adjusts the client camera around portal openings. If the focused entity occupies an opening, the
 * camera's block ray is recast with shapes trimmed by PortalNetwork.clipCollisions, so geometry
 * cut away by the opening does not stop it; otherwise the vanilla clip runs. After each setup the
 * eye is shifted by PortalCameraMotion's offset for that frame.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import java.util.List;

import net.draviria.justifylasers.loader.forge.client.render.PortalCameraMotion;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class PortalCameraMixin {

    private BlockHitResult justifylasers$cameraAperture(BlockGetter area, ClipContext context) {
        Entity focused = ((Camera) (Object) this).getEntity();
        if (focused == null || !PortalNetwork.occupiesOpening(focused)) return area.clip(context);
        // The replacement always uses visual block shapes and ignores fluids, whatever the
        // incoming context asked for.
        return area.clip(new ClipContext(context.getFrom(), context.getTo(),
            ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, focused) {
            @Override
            public VoxelShape getBlockShape(BlockState state, BlockGetter view, BlockPos pos) {
                // Moved to world coordinates to match the world-space box handed to
                // clipCollisions; the union is moved back because getBlockShape must return
                // block-local shapes.
                VoxelShape shape = super.getBlockShape(state, view, pos).move(pos.getX(), pos.getY(), pos.getZ());
                // Starting empty means a block whose pieces are all clipped away yields no shape,
                // and the ray passes through.
                VoxelShape result = Shapes.empty();
                for (VoxelShape clipped : PortalNetwork.clipCollisions(focused.level(), focused,
                    new AABB(getFrom(), getTo()).inflate(0.15), List.of(shape))) {
                    result = Shapes.or(result, clipped);
                }
                return result.move(-pos.getX(), -pos.getY(), -pos.getZ());
            }
        });
    }

    @Shadow protected abstract void setPosition(Vec3 position);

    @Inject(method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V",
            at = @At("RETURN"))
    private void justifylasers$continuousEye(BlockGetter area, Entity focused, boolean thirdPerson,
                                             boolean inverse, float delta, CallbackInfo ci) {
        Camera camera = (Camera) (Object) this;
        Vec3 offset = PortalCameraMotion.offset(camera, delta);
        // Offsets shorter than 1e-6 blocks (1e-12 squared) are skipped, leaving the vanilla
        // position untouched.
        if (offset.lengthSqr() > 1.0e-12) setPosition(camera.getPosition().add(offset));
    }
}
