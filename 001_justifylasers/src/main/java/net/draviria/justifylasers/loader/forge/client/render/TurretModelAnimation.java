/*
 * Builds a turret pose for a musical performance from the model's animation clips. It starts from
 * the first "deploy" frame and swaps each bone named with an "LFT_" or "RT_" prefix for its fully
 * deployed transform, scaled by the music's left or right amount. It then turns the wing and aim
 * bones by the music angles and blends in the recital clip for the part. It keeps no state between
 * calls.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.turret.TurretPerformance;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds turret recital poses from the model's animation clips. */
public final class TurretModelAnimation {
    /** Scales the deployed wing bones by the music, turns wings and body, then blends in the recital clip for {@code part}. */
    public static ItemMeshRig.Pose performance(final ItemMeshRig rig, final MeshAnimationClips clips, final TurretPerformance.Pose music, final int part, final double seconds) {
        // The sampled map is copied, so the puts below change only this copy.
        final var bones = new HashMap<String, Matrix4f>(clips.sample("deploy", 0d));
        final var deployed = clips.sample("deploy", clips.duration("deploy"));
        for (final var name : clips.bones()) {
            if (name.startsWith("LFT_") || name.startsWith("RT_")) {
                final float amount = name.startsWith("LFT_") ? music.left() : music.right();
                final var bone = deployed.get(name);
                // The amount scales the translation linearly and slerps the rotation from
                // identity: 0 gives the identity, 1 the full deployed transform, and 0.5 half of
                // each.
                bones.put(name, new Matrix4f()
                    .translation(bone.getTranslation(new org.joml.Vector3f()).mul(amount))
                    .rotate(new org.joml.Quaternionf().slerp(bone.getNormalizedRotation(new org.joml.Quaternionf()), amount)));
            }
        }
        var animated = rig.fromTransforms(bones);
        animated = rig.turn(animated, "LFT_Wing", new org.joml.Vector3f(0, 1, 0), music.leftYaw());
        animated = rig.turn(animated, "RT_Wing", new org.joml.Vector3f(0, 1, 0), music.rightYaw());
        animated = rig.turn(animated, "Aim_UD", new org.joml.Vector3f(1, 0, 0), music.bodyPitch());
        animated = rig.turn(animated, "Aim_LR", new org.joml.Vector3f(0, 1, 0), music.bodyYaw());
        // Aim_LR gets two turns, yaw about Y first and then roll about Z, applied in that order.
        animated = rig.turn(animated, "Aim_LR", new org.joml.Vector3f(0, 0, 1), music.bodyRoll());

        // Parts 0, 1 and 2 pick hi, mid and lo; any other value, including a negative one, picks
        // perc.
        final String clip = "recital_" + switch (part) { case 0 -> "hi"; case 1 -> "mid"; case 2 -> "lo"; default -> "perc"; };
        // The recital clip is blended in at a fixed weight of 0.18 on top of the music-driven
        // pose.
        return rig.blend(animated, rig.fromTransforms(clips.sample(clip, seconds)), 0.18f);
    }

    private TurretModelAnimation() {}
}
