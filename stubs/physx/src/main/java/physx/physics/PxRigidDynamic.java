// Stand-in for physx-jni's physx.physics.PxRigidDynamic: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import java.util.Arrays;

import physx.common.PxIDENTITYEnum;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;

/**
 * A body that a step moves: by its velocity, or, when kinematic, to its kinematic target. The values the program sets
 * and the stand-in does not model (solver iterations, angular damping and speed cap, depenetration, CCD) are accepted
 * and unused.
 */
public class PxRigidDynamic extends PxActor {
    /** Seconds a body stays below its sleep threshold before it sleeps. */
    static final double STILL_BEFORE_SLEEP = 0.4;
    final double[] velocity = new double[3];
    final double[] angular = new double[3];
    /** Velocity changes from addForce, applied by the next step: per second (force, acceleration) and at once. */
    final double[] forcePerSecond = new double[3], accelerationPerSecond = new double[3], impulse = new double[3], velocityChange = new double[3];
    double mass = 1.0, linearDamping, maxLinearVelocity = Double.MAX_VALUE, sleepThreshold, stillSeconds;
    boolean kinematic, gravity = true, sleeping;
    PxTransform target;

    PxRigidDynamic(PxTransform pose) {
        super(pose);
    }

    public PxTransform getGlobalPose() {
        PxTransform pose = new PxTransform(PxIDENTITYEnum.PxIdentity);
        pose.setP(new PxVec3((float) position[0], (float) position[1], (float) position[2]));
        pose.setQ(new PxQuat((float) rotation[0], (float) rotation[1], (float) rotation[2], (float) rotation[3]));
        return pose;
    }

    public void setGlobalPose(PxTransform pose, boolean wake) {
        pose(pose);
        if (wake) wakeUp();
    }

    public PxVec3 getLinearVelocity() { return new PxVec3((float) velocity[0], (float) velocity[1], (float) velocity[2]); }

    public void setLinearVelocity(PxVec3 value, boolean wake) {
        set(velocity, value);
        if (wake) wakeUp();
    }

    public PxVec3 getAngularVelocity() { return new PxVec3((float) angular[0], (float) angular[1], (float) angular[2]); }

    public void setAngularVelocity(PxVec3 value, boolean wake) {
        set(angular, value);
        if (wake) wakeUp();
    }

    public boolean isSleeping() { return sleeping; }

    public void wakeUp() {
        sleeping = false;
        stillSeconds = 0.0;
    }

    public void addForce(PxVec3 force, PxForceModeEnum mode, boolean wake) {
        double[] sum = switch (mode) {
            case eFORCE -> forcePerSecond;
            case eACCELERATION -> accelerationPerSecond;
            case eIMPULSE -> impulse;
            case eVELOCITY_CHANGE -> velocityChange;
        };
        sum[0] += force.getX();
        sum[1] += force.getY();
        sum[2] += force.getZ();
        if (wake) wakeUp();
    }

    public void setActorFlag(PxActorFlagEnum flag, boolean value) {
        if (flag == PxActorFlagEnum.eDISABLE_GRAVITY) gravity = !value;
    }

    /** A body turned kinematic loses its velocity and any pending target; a kinematic body does not sleep. */
    public void setRigidBodyFlag(PxRigidBodyFlagEnum flag, boolean value) {
        if (flag != PxRigidBodyFlagEnum.eKINEMATIC || kinematic == value) return;
        kinematic = value;
        target = null;
        Arrays.fill(velocity, 0.0);
        Arrays.fill(angular, 0.0);
        wakeUp();
    }

    public void setKinematicTarget(PxTransform pose) {
        target = new PxTransform(PxIDENTITYEnum.PxIdentity);
        target.setP(pose.getP());
        target.setQ(pose.getQ());
    }

    public void setLinearDamping(float value) { linearDamping = value; }
    public void setMaxLinearVelocity(float value) { maxLinearVelocity = value; }
    public void setSleepThreshold(float value) { sleepThreshold = value; }
    public void setSolverIterationCounts(int positions, int velocities) { }
    public void setAngularDamping(float value) { }
    public void setMaxAngularVelocity(float value) { }
    public void setMaxDepenetrationVelocity(float value) { }
    public void setMinCCDAdvanceCoefficient(float value) { }

    public void setMass(float value) { mass = value; }

    /** The step's velocity change before moving: forces, gravity (unless disabled), linear damping, the speed cap. */
    void accelerate(double[] gravityPerSecond, double seconds) {
        for (int i = 0; i < 3; i++) {
            velocity[i] += forcePerSecond[i] / mass * seconds + accelerationPerSecond[i] * seconds + impulse[i] / mass + velocityChange[i];
            if (gravity) velocity[i] += gravityPerSecond[i] * seconds;
            velocity[i] *= Math.max(0.0, 1.0 - linearDamping * seconds);
        }
        clearForces();
        double speed = Math.sqrt(velocity[0] * velocity[0] + velocity[1] * velocity[1] + velocity[2] * velocity[2]);
        if (speed > maxLinearVelocity) for (int i = 0; i < 3; i++) velocity[i] *= maxLinearVelocity / speed;
    }

    void clearForces() {
        for (double[] sum : new double[][] {forcePerSecond, accelerationPerSecond, impulse, velocityChange}) Arrays.fill(sum, 0.0);
    }

    /** Turns the rotation by the angular velocity (radians per second, world axes) over the seconds. */
    void turn(double seconds) {
        double x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        double ax = angular[0] * seconds * 0.5, ay = angular[1] * seconds * 0.5, az = angular[2] * seconds * 0.5;
        if (ax == 0.0 && ay == 0.0 && az == 0.0) return;
        // q += (0, omega * dt / 2) * q, then normalised
        double[] next = {x + ax * w + ay * z - az * y, y - ax * z + ay * w + az * x, z + ax * y - ay * x + az * w, w - ax * x - ay * y - az * z};
        double length = Math.sqrt(next[0] * next[0] + next[1] * next[1] + next[2] * next[2] + next[3] * next[3]);
        for (int i = 0; i < 4; i++) rotation[i] = next[i] / length;
    }

    /** Sleeps, at rest, once its kinetic energy per mass has stayed below the sleep threshold for STILL_BEFORE_SLEEP. */
    void settle(double seconds) {
        double energy = 0.0;
        for (int i = 0; i < 3; i++) energy += 0.5 * (velocity[i] * velocity[i] + angular[i] * angular[i]);
        stillSeconds = energy < sleepThreshold ? stillSeconds + seconds : 0.0;
        if (stillSeconds >= STILL_BEFORE_SLEEP) {
            sleeping = true;
            Arrays.fill(velocity, 0.0);
            Arrays.fill(angular, 0.0);
        }
    }

    private static void set(double[] target, PxVec3 value) {
        target[0] = value.getX();
        target[1] = value.getY();
        target[2] = value.getZ();
    }
}
