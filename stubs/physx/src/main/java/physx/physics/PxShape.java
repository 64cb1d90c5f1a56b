// Stand-in for physx-jni's physx.physics.PxShape: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;
import physx.geometry.PxBoxGeometry;
import physx.geometry.PxGeometry;
import physx.geometry.PxSphereGeometry;
import physx.support.PxMaterialPtr;

/** A box's half extents (a sphere's radius on every axis: its bounding box), copied from the geometry it was made with. */
public class PxShape extends NativeObject {
    final double[] half;
    final boolean simulation;
    PxMaterial[] materials;
    PxFilterData filter;
    float contactOffset, restOffset;

    PxShape(PxGeometry geometry, PxMaterial material, PxShapeFlags flags) {
        if (geometry instanceof PxBoxGeometry box) {
            half = new double[] {box.getHalfExtents().getX(), box.getHalfExtents().getY(), box.getHalfExtents().getZ()};
        } else {
            double radius = ((PxSphereGeometry) geometry).getRadius();
            half = new double[] {radius, radius, radius};
        }
        materials = new PxMaterial[] {material};
        simulation = flags.isSet(PxShapeFlagEnum.eSIMULATION_SHAPE);
    }

    /** The materials at the pointer: with this stand-in's arrays, the one material it points at. */
    public void setMaterials(PxMaterialPtr materials, short count) { this.materials = new PxMaterial[] {materials.material()}; }

    public void setSimulationFilterData(PxFilterData data) { filter = new PxFilterData(data.word0, data.word1, data.word2, data.word3); }

    /** Kept as set; the stand-in's contacts are faces that touch, so no step reads the offsets. */
    public void setContactOffset(float offset) { contactOffset = offset; }
    public void setRestOffset(float offset) { restOffset = offset; }

    /** Drops the caller's reference; an actor the shape is attached to keeps it. */
    public void release() {
    }
}
