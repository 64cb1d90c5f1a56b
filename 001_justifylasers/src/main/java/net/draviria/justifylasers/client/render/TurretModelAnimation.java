/*
 * Builds a turret pose for a musical performance from the rig and its clips. It starts from the
 * first deploy frame, then sets every left and right bone between identity and its fully deployed
 * transform, using the music's left and right amounts. Next it turns the wings and aim bones by
 * the music angles. Finally it mixes in 18% of a recital clip chosen by chorus part.
 */
package net.draviria.justifylasers.client.render;

import java.util.HashMap;

import net.draviria.justifylasers.turret.TurretPerformance;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TurretModelAnimation {
    public static ItemMeshRig.Pose performance(ItemMeshRig rig, MeshAnimationClips clips, TurretPerformance.Pose music, int part, double songSeconds) {
        var transforms = new HashMap<>(clips.sample("deploy", 0));
        var open = clips.sample("deploy", clips.duration("deploy"));
        for (var bone : clips.bones()) {
            // Bones without the LFT_ or RT_ prefix keep their closed deploy transform.
            if (!bone.startsWith("LFT_") && !bone.startsWith("RT_")) continue;
            float value = bone.startsWith("LFT_") ? music.left() : music.right();
            Matrix4f source = open.get(bone);
            // Scales the open transform from identity. A value of 0 gives identity, 1 gives the
            // full open transform, and 0.5 gives half the translation and a rotation halfway along
            // the slerp.
            transforms.put(bone, new Matrix4f()
                .translation(source.getTranslation(new Vector3f()).mul(value))
                .rotate(new Quaternionf().slerp(source.getNormalizedRotation(new Quaternionf()), value)));
        }
        var pose = rig.fromTransforms(transforms);
        pose = rig.turn(pose, "LFT_Wing", new Vector3f(0, 1, 0), music.leftYaw());
        pose = rig.turn(pose, "RT_Wing", new Vector3f(0, 1, 0), music.rightYaw());
        pose = rig.turn(pose, "Aim_UD", new Vector3f(1, 0, 0), music.bodyPitch());
        pose = rig.turn(pose, "Aim_LR", new Vector3f(0, 1, 0), music.bodyYaw());
        pose = rig.turn(pose, "Aim_LR", new Vector3f(0, 0, 1), music.bodyRoll());
        // Parts 0, 1 and 2 pick the hi, mid and lo clips; any other part, including negatives,
        // falls back to perc.
        String band = switch (part) { case 0 -> "hi"; case 1 -> "mid"; case 2 -> "lo"; default -> "perc"; };
        return rig.blend(pose, rig.fromTransforms(clips.sample("recital_" + band, songSeconds)), 0.18f);
    }

    private TurretModelAnimation() {}
}
