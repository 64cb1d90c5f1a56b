// Stand-in for physx-jni's physx.physics.PxPairFlagEnum on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public enum PxPairFlagEnum {
    eDETECT_CCD_CONTACT, eNOTIFY_TOUCH_FOUND, eNOTIFY_TOUCH_PERSISTS, eNOTIFY_CONTACT_POINTS;

    public final int value = 1 << ordinal();
}
