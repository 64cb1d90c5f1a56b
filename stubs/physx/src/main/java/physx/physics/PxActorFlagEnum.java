// Stand-in for physx-jni's physx.physics.PxActorFlagEnum on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public enum PxActorFlagEnum {
    eDISABLE_GRAVITY;
}
