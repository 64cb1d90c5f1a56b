// Stand-in for physx-jni's physx.physics.PxRigidBodyFlagEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

public enum PxRigidBodyFlagEnum {
    eKINEMATIC, eENABLE_SPECULATIVE_CCD;
}
