// Stand-in for physx-jni's physx.physics.PxMaterial on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxMaterial extends NativeObject {
    public void setFrictionCombineMode(PxCombineModeEnum mode) { throw missing(); }
    public void setRestitutionCombineMode(PxCombineModeEnum mode) { throw missing(); }
    public void release() { throw missing(); }
}
