package net.draviria.justifylasers.portal;

import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Computes the origin and velocity of a portal gun shot. */
public final class PortalLaunch {
    /** Start position and velocity of the shot. */
    public record Trajectory(Vec3 start, Vec3 velocity) {}

    /**
     * Horizontal right vector for a yaw. Example: yaw 0 faces +Z and gives (-1, 0, 0); yaw 90
     * faces -X and gives (0, 0, -1).
     */
    public static Vec3 right(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.cos(radians), 0.0D, -Math.sin(radians));
    }

    public static Trajectory trajectory(Player player, InteractionHand hand) {
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F);

        // The muzzle sits in front of the eye, offset toward the holding hand and slightly down.
        Vec3 right = right(player.getYRot());
        // Right comes from yaw rather than the view, so this cross product stays nonzero even when
        // looking straight up or down.
        Vec3 up = right.cross(view).normalize();
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        double handed = arm == HumanoidArm.RIGHT ? 0.38D : -0.38D;
        Vec3 planned = eye.add(view.scale(0.95D)).add(right.scale(handed)).add(up.scale(-0.30D));

        // Pull the muzzle back toward the eye if a block or a fizzler field lies between them.
        BlockHitResult blocked = player.level().clip(new ClipContext(eye, planned,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blocked.getType() == HitResult.Type.BLOCK) {
            // Backs off 0.015 along the eye-to-muzzle line so the shot does not start inside the
            // block.
            planned = blocked.getLocation().subtract(planned.subtract(eye).normalize().scale(0.015D));
        }
        double field = FizzlerNetwork.rayDistance(player.level(), eye, planned);
        if (Double.isFinite(field)) {
            // A finite field distance puts the muzzle 0.015 short of it from the eye, but never
            // behind the eye.
            planned = eye.add(planned.subtract(eye).normalize().scale(Math.max(0.0D, field - 0.015D)));
        }

        // Aim from the muzzle at whatever the crosshair hits, up to 128 blocks away.
        Vec3 farApex = eye.add(view.scale(128.0D));
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, farApex, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss, clip reports the ray's end point, so the shot aims 128 blocks out.
        Vec3 farPoint = block.getLocation();
        Vec3 delta = farPoint.subtract(planned);
        // Fall back to the view direction when the target is at the muzzle.
        if (delta.lengthSqr() < 1.0E-8D) {
            delta = view;
        }
        // Speed is always 3.2, whatever the distance to the target.
        return new Trajectory(planned, delta.normalize().scale(PortalShot.SPEED));
    }

    private PortalLaunch() {
    }
}
