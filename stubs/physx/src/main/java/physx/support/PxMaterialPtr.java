// Stand-in for physx-jni's physx.support.PxMaterialPtr: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.support;

import physx.NativeObject;
import physx.physics.PxMaterial;

/** Points at a material, found again from its address. */
public class PxMaterialPtr extends NativeObject {
    private final PxMaterial material;

    private PxMaterialPtr(PxMaterial material) {
        this.material = material;
    }

    public static PxMaterialPtr wrapPointer(long address) { return new PxMaterialPtr(at(address, PxMaterial.class)); }

    public PxMaterial material() { return material; }
}
