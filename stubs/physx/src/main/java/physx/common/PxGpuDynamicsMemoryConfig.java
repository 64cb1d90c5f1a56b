// Stand-in for physx-jni's physx.common.PxGpuDynamicsMemoryConfig on a machine without the PhysX natives: only the members the program calls.
package physx.common;

import physx.NativeObject;

public class PxGpuDynamicsMemoryConfig extends NativeObject {
    public void setTempBufferCapacity(int value) { throw missing(); }
    public void setHeapCapacity(int value) { throw missing(); }
    public void setCollisionStackSize(int value) { throw missing(); }
    public void setMaxRigidContactCount(int value) { throw missing(); }
    public void setMaxRigidPatchCount(int value) { throw missing(); }
    public void setFoundLostPairsCapacity(int value) { throw missing(); }
    public void setFoundLostAggregatePairsCapacity(int value) { throw missing(); }
    public void setTotalAggregatePairsCapacity(int value) { throw missing(); }
    public void setMaxDeformableSurfaceContacts(int value) { throw missing(); }
    public void setMaxDeformableVolumeContacts(int value) { throw missing(); }
    public void setMaxFemClothContacts(int value) { throw missing(); }
    public void setMaxSoftBodyContacts(int value) { throw missing(); }
    public void setMaxParticleContacts(int value) { throw missing(); }
    public boolean isValid() { throw missing(); }
}
