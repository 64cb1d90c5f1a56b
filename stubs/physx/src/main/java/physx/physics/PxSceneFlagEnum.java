// Stand-in for physx-jni's physx.physics.PxSceneFlagEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

public enum PxSceneFlagEnum {
    eENABLE_CCD, eENABLE_STABILIZATION, eENABLE_GPU_DYNAMICS;
}
