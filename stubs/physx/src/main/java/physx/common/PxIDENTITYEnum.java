// Stand-in for physx-jni's physx.common.PxIDENTITYEnum on a machine without the PhysX natives: only the members the program calls.
package physx.common;

public enum PxIDENTITYEnum {
    PxIdentity;
}
