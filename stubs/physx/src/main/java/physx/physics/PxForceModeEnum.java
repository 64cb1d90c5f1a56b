// Stand-in for physx-jni's physx.physics.PxForceModeEnum: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

/** How addForce changes a body's velocity at its next step: by force / mass * dt, impulse / mass, the change itself, or acceleration * dt. */
public enum PxForceModeEnum {
    eFORCE, eIMPULSE, eVELOCITY_CHANGE, eACCELERATION;
}
