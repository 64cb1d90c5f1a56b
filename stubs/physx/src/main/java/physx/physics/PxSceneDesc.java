// Stand-in for physx-jni's physx.physics.PxSceneDesc: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;
import physx.common.PxCudaContextManager;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxGpuDynamicsMemoryConfig;
import physx.common.PxTolerancesScale;
import physx.common.PxVec3;

/**
 * What a scene is made with: its gravity and contact callback. The rest is accepted and unused: steps run on the
 * caller's thread, every pair of simulation shapes collides, and there is no solver choice, CCD or GPU.
 */
public class PxSceneDesc extends NativeObject {
    final double[] gravity = new double[3];
    PxSimulationEventCallbackImpl callback;
    private final PxSceneFlags flags = new PxSceneFlags();
    private final PxGpuDynamicsMemoryConfig gpu = new PxGpuDynamicsMemoryConfig();

    public PxSceneDesc(PxTolerancesScale scale) {
    }

    public void setGravity(PxVec3 value) {
        gravity[0] = value.getX();
        gravity[1] = value.getY();
        gravity[2] = value.getZ();
    }

    public void setSimulationEventCallback(PxSimulationEventCallbackImpl value) { callback = value; }
    public void setCpuDispatcher(PxDefaultCpuDispatcher value) { }
    public void setFilterShader(PxSimulationFilterShader value) { }
    public void setSolverType(PxSolverTypeEnum value) { }
    public void setCcdThreshold(float value) { }
    public void setCcdMaxPasses(int value) { }
    public PxSceneFlags getFlags() { return flags; }
    public PxGpuDynamicsMemoryConfig getGpuDynamicsConfig() { return gpu; }
    public void setCudaContextManager(PxCudaContextManager value) { }
    public void setBroadPhaseType(PxBroadPhaseTypeEnum value) { }
}
