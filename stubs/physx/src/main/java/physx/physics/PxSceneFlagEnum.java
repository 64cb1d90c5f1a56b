// Stand-in for physx-jni's physx.physics.PxSceneFlagEnum on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public enum PxSceneFlagEnum {
    eENABLE_CCD, eENABLE_STABILIZATION, eENABLE_GPU_DYNAMICS;
}
