/*
 * Builds a turret pose from gameplay performance values on top of the "deploy" clip. Wing bones
 * (prefixed LFT_ or RT_) take the clip's last-frame transform, with translation scaled and
 * rotation slerped from identity by the left or right amount. The wings and the Aim_UD and Aim_LR
 * bones are then turned by the performance angles. Finally, the recital clip chosen by the part
 * index is blended in at a fixed 18% weight.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.turret.TurretPerformance;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Maps gameplay performance motion onto the turret's independently authored subparts. */
public final class TurretModelAnimation {
    /**
     * Scales each wing bone between its rest and fully deployed transform, turns the wings and body, then blends in
     * the recital clip for the given part.
     */
    public static ItemMeshRig.Pose performance(ItemMeshRig rig, MeshAnimationClips clips, TurretPerformance.Pose performance, int part, double seconds) {
        // Copied into a mutable map so that wing entries can be replaced while the other bones
        // keep their first-frame transforms.
        Map<String, Matrix4f> open = new HashMap<>(clips.sample("deploy", 0));
        Map<String, Matrix4f> expanded = clips.sample("deploy", clips.duration("deploy"));
        for (String bone : clips.bones()) {
            if (!bone.startsWith("LFT_") && !bone.startsWith("RT_")) continue;
            float amount = bone.startsWith("LFT_") ? performance.left() : performance.right();
            Matrix4f target = expanded.get(bone);
            // With amount 0.5 and a target translation of (0, 0.2, 0), the bone moves to (0, 0.1,
            // 0) and turns halfway from identity toward the target rotation.
            open.put(bone, new Matrix4f()
                .translation(target.getTranslation(new Vector3f()).mul(amount))
                .rotate(new Quaternionf().slerp(target.getNormalizedRotation(new Quaternionf()), amount)));
        }
        ItemMeshRig.Pose base = rig.fromTransforms(open);
        base = rig.turn(base, "LFT_Wing", new Vector3f(0, 1, 0), performance.leftYaw());
        base = rig.turn(base, "RT_Wing", new Vector3f(0, 1, 0), performance.rightYaw());
        base = rig.turn(base, "Aim_UD", new Vector3f(1, 0, 0), performance.bodyPitch());
        base = rig.turn(base, "Aim_LR", new Vector3f(0, 1, 0), performance.bodyYaw());
        // Aim_LR is turned twice, yaw and then roll, each applied to the pose the previous turn
        // returned.
        base = rig.turn(base, "Aim_LR", new Vector3f(0, 0, 1), performance.bodyRoll());
        String section = switch (part) {
            case 0 -> "hi";
            case 1 -> "mid";
            case 2 -> "lo";
            // Part indices other than 0, 1 and 2, negatives included, fall back to the "perc"
            // recital.
            default -> "perc";
        };
        Map<String, Matrix4f> recital = clips.sample("recital_" + section, seconds);
        return rig.blend(base, rig.fromTransforms(recital), 0.18f);
    }

    private TurretModelAnimation() {}
}
