// Stand-in for physx-jni's physx.physics.PxSimulationEventCallbackImpl on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxSimulationEventCallbackImpl extends NativeObject {
    public void onContact(PxContactPairHeader header, PxContactPair pairs, int count) {
    }
}
