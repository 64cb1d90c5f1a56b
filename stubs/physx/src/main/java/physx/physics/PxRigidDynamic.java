// Stand-in for physx-jni's physx.physics.PxRigidDynamic on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.common.PxTransform;
import physx.common.PxVec3;

public class PxRigidDynamic extends PxActor {
    public PxTransform getGlobalPose() { throw missing(); }
    public void setGlobalPose(PxTransform pose, boolean wake) { throw missing(); }
    public PxVec3 getLinearVelocity() { throw missing(); }
    public void setLinearVelocity(PxVec3 velocity, boolean wake) { throw missing(); }
    public PxVec3 getAngularVelocity() { throw missing(); }
    public void setAngularVelocity(PxVec3 velocity, boolean wake) { throw missing(); }
    public boolean isSleeping() { throw missing(); }
    public void wakeUp() { throw missing(); }
    public void addForce(PxVec3 force, PxForceModeEnum mode, boolean wake) { throw missing(); }
    public void setActorFlag(PxActorFlagEnum flag, boolean value) { throw missing(); }
    public void setRigidBodyFlag(PxRigidBodyFlagEnum flag, boolean value) { throw missing(); }
    public void setKinematicTarget(PxTransform target) { throw missing(); }
    public void setSolverIterationCounts(int positions, int velocities) { throw missing(); }
    public void setLinearDamping(float value) { throw missing(); }
    public void setAngularDamping(float value) { throw missing(); }
    public void setMaxLinearVelocity(float value) { throw missing(); }
    public void setMaxAngularVelocity(float value) { throw missing(); }
    public void setMaxDepenetrationVelocity(float value) { throw missing(); }
    public void setSleepThreshold(float value) { throw missing(); }
    public void setMinCCDAdvanceCoefficient(float value) { throw missing(); }
}
