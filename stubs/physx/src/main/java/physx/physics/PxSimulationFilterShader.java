// Stand-in for physx-jni's physx.physics.PxSimulationFilterShader: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;

public class PxSimulationFilterShader extends NativeObject {
}
