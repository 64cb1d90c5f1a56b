// Stand-in for physx-jni's physx.physics.PxActorFlagEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

public enum PxActorFlagEnum {
    eDISABLE_GRAVITY;
}
