// Stand-in for physx-jni's physx.common.PxErrorCodeEnum on a machine without the PhysX natives: only the members the program calls.
package physx.common;

public enum PxErrorCodeEnum {
    eDEBUG_INFO;
}
