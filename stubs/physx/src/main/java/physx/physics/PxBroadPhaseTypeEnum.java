// Stand-in for physx-jni's physx.physics.PxBroadPhaseTypeEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

public enum PxBroadPhaseTypeEnum {
    eGPU;
}
