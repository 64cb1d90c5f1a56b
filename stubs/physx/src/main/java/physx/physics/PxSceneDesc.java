// Stand-in for physx-jni's physx.physics.PxSceneDesc on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;
import physx.common.PxCudaContextManager;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxGpuDynamicsMemoryConfig;
import physx.common.PxTolerancesScale;
import physx.common.PxVec3;

public class PxSceneDesc extends NativeObject {
    public PxSceneDesc(PxTolerancesScale scale) {
    }

    public void setGravity(PxVec3 gravity) { throw missing(); }
    public void setCpuDispatcher(PxDefaultCpuDispatcher dispatcher) { throw missing(); }
    public void setFilterShader(PxSimulationFilterShader shader) { throw missing(); }
    public void setSimulationEventCallback(PxSimulationEventCallbackImpl callback) { throw missing(); }
    public void setSolverType(PxSolverTypeEnum type) { throw missing(); }
    public void setCcdThreshold(float threshold) { throw missing(); }
    public void setCcdMaxPasses(int passes) { throw missing(); }
    public PxSceneFlags getFlags() { throw missing(); }
    public PxGpuDynamicsMemoryConfig getGpuDynamicsConfig() { throw missing(); }
    public void setCudaContextManager(PxCudaContextManager manager) { throw missing(); }
    public void setBroadPhaseType(PxBroadPhaseTypeEnum type) { throw missing(); }
}
