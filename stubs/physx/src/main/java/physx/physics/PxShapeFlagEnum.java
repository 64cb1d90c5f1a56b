// Stand-in for physx-jni's physx.physics.PxShapeFlagEnum on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public enum PxShapeFlagEnum {
    eSIMULATION_SHAPE, eSCENE_QUERY_SHAPE;

    public final int value = 1 << ordinal();
}
