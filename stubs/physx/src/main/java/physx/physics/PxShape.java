// Stand-in for physx-jni's physx.physics.PxShape on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;
import physx.support.PxMaterialPtr;

public class PxShape extends NativeObject {
    public void setMaterials(PxMaterialPtr materials, short count) { throw missing(); }
    public void setSimulationFilterData(PxFilterData data) { throw missing(); }
    public void setContactOffset(float offset) { throw missing(); }
    public void setRestOffset(float offset) { throw missing(); }
    public void release() { throw missing(); }
}
