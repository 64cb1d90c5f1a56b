// Stand-in for physx-jni's physx.physics.PxSceneFlags: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import java.util.EnumSet;
import java.util.Set;

import physx.NativeObject;

/** Kept as raised; the stand-in steps every scene the same way (no CCD, stabilization or GPU). */
public class PxSceneFlags extends NativeObject {
    final Set<PxSceneFlagEnum> raised = EnumSet.noneOf(PxSceneFlagEnum.class);

    public void raise(PxSceneFlagEnum flag) { raised.add(flag); }
}
