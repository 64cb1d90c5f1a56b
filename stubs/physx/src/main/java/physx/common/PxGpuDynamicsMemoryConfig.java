// Stand-in for physx-jni's physx.common.PxGpuDynamicsMemoryConfig: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.common;

import physx.NativeObject;

/** The stand-in has no GPU: the sizes are accepted and unused. */
public class PxGpuDynamicsMemoryConfig extends NativeObject {
    public void setTempBufferCapacity(int value) { }
    public void setHeapCapacity(int value) { }
    public void setCollisionStackSize(int value) { }
    public void setMaxRigidContactCount(int value) { }
    public void setMaxRigidPatchCount(int value) { }
    public void setFoundLostPairsCapacity(int value) { }
    public void setFoundLostAggregatePairsCapacity(int value) { }
    public void setTotalAggregatePairsCapacity(int value) { }
    public void setMaxDeformableSurfaceContacts(int value) { }
    public void setMaxDeformableVolumeContacts(int value) { }
    public void setMaxFemClothContacts(int value) { }
    public void setMaxSoftBodyContacts(int value) { }
    public void setMaxParticleContacts(int value) { }
    public boolean isValid() { return true; }
}
