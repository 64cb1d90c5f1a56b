// Stand-in for physx-jni's physx.physics.PxPairFlagEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

public enum PxPairFlagEnum {
    eDETECT_CCD_CONTACT, eNOTIFY_TOUCH_FOUND, eNOTIFY_TOUCH_PERSISTS, eNOTIFY_CONTACT_POINTS;

    public final int value = 1 << ordinal();
}
