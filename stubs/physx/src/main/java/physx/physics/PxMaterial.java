// Stand-in for physx-jni's physx.physics.PxMaterial: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;

/** Kept as set; the stand-in has no friction or restitution model, so no step reads them. */
public class PxMaterial extends NativeObject {
    final float staticFriction, dynamicFriction, restitution;
    PxCombineModeEnum frictionCombine, restitutionCombine;

    PxMaterial(float staticFriction, float dynamicFriction, float restitution) {
        this.staticFriction = staticFriction;
        this.dynamicFriction = dynamicFriction;
        this.restitution = restitution;
    }

    public void setFrictionCombineMode(PxCombineModeEnum mode) { frictionCombine = mode; }
    public void setRestitutionCombineMode(PxCombineModeEnum mode) { restitutionCombine = mode; }
    public void release() { destroy(); }
}
