// Stand-in for physx-jni's physx.support.PxArray_PxMaterialConst: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.support;

import java.util.ArrayList;
import java.util.List;

import physx.NativeObject;
import physx.physics.PxMaterial;

public class PxArray_PxMaterialConst extends NativeObject {
    private final List<PxMaterial> materials;

    public PxArray_PxMaterialConst(int capacity) {
        materials = new ArrayList<>(capacity);
    }

    public void clear() { materials.clear(); }
    public void pushBack(PxMaterial material) { materials.add(material); }
    /** The first material, or null when the array is empty. */
    public PxMaterial begin() { return materials.isEmpty() ? null : materials.get(0); }
}
