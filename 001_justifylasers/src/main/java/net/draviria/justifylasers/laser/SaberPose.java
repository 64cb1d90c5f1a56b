package net.draviria.justifylasers.laser;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Where a held laser saber is in the world, from its pose relative to the player. */
public final class SaberPose {
    /** Shoulders sit this far to each side of the body's centre line. */
    private static final double SHOULDER_WIDTH = 0.3125;

    /**
     * The saber relative to its holder, drawn for a right arm and mirrored for a left: the hilt's
     * offset in the holder's frame (x right, y up, z forward) and the blade's pitch and yaw in
     * degrees added to the holder's (pitch 0 points the blade ahead, -90 up).
     */
    public record Local(Vec3 hilt, float pitch, float yaw) {}

    /** The saber in the world: the hilt's position and the unit axis from hilt to tip. */
    public record Frame(Vec3 hilt, Vec3 axis) {}

    /**
     * Places the local pose: in first person it hangs off the eye and turns with the view; in
     * third person it hangs off the arm's shoulder and turns with the body (kept level).
     */
    public static Frame frame(Player player, InteractionHand hand, float delta, boolean firstPerson, Local local) {
        HumanoidArm side = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        float mirror = side == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float yaw = firstPerson ? player.getYRot() : Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot);
        float pitch = firstPerson ? player.getXRot() : 0.0F;
        Vec3 base = firstPerson ? player.getEyePosition(delta) : shoulder(player, delta, side);
        Vec3 right = right(yaw);
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        Vec3 up = right.cross(forward);
        Vec3 hilt = base.add(right.scale(local.hilt().x * mirror)).add(up.scale(local.hilt().y))
                .add(forward.scale(local.hilt().z));
        return new Frame(hilt, Vec3.directionFromRotation(pitch + local.pitch(), yaw + local.yaw() * mirror));
    }

    /** The arm's shoulder joint, three quarters of the way up the bounding box. */
    public static Vec3 shoulder(Player player, float delta, HumanoidArm side) {
        float yaw = Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot);
        return player.getPosition(delta).add(0.0, player.getBbHeight() * 0.75, 0.0)
                .add(right(yaw).scale(side == HumanoidArm.RIGHT ? SHOULDER_WIDTH : -SHOULDER_WIDTH));
    }

    /** Horizontal unit vector to the right of something facing the given yaw. */
    public static Vec3 right(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.cos(radians), 0.0, -Math.sin(radians));
    }

    private SaberPose() {
    }
}
