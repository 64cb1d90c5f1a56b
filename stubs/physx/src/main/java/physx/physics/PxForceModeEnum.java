// Stand-in for physx-jni's physx.physics.PxForceModeEnum on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

public enum PxForceModeEnum {
    eVELOCITY_CHANGE;
}
