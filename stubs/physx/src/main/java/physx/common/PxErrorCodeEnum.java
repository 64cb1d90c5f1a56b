// Stand-in for physx-jni's physx.common.PxErrorCodeEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

public enum PxErrorCodeEnum {
    eDEBUG_INFO;
}
