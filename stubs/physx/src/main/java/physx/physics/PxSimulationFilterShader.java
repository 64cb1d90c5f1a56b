// Stand-in for physx-jni's physx.physics.PxSimulationFilterShader on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxSimulationFilterShader extends NativeObject {
}
