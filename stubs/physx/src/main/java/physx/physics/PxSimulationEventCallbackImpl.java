// Stand-in for physx-jni's physx.physics.PxSimulationEventCallbackImpl: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;

public class PxSimulationEventCallbackImpl extends NativeObject {
    public void onContact(PxContactPairHeader header, PxContactPair pairs, int count) {
    }
}
