// Stand-in for physx-jni's physx.physics.PxShapeFlagEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

public enum PxShapeFlagEnum {
    eSIMULATION_SHAPE, eSCENE_QUERY_SHAPE;

    public final int value = 1 << ordinal();
}
