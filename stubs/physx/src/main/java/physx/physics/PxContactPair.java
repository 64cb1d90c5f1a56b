// Stand-in for physx-jni's physx.physics.PxContactPair: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;
import physx.common.PxVec3;

/**
 * A touching pair's one contact point: at the middle of the touching faces, the normal pointing from the second actor
 * toward the first (PhysX's convention), separation 0, and the impulse that stopped the body along the normal.
 */
public class PxContactPair extends NativeObject {
    private final double[] position, normal;
    private final double impulse;

    PxContactPair(double[] position, double[] normal, double impulse) {
        this.position = position;
        this.normal = normal;
        this.impulse = impulse;
    }

    /** Element index of the pair array that starts at the address (elements of one array sit STEP apart). */
    public static PxContactPair arrayGet(long address, int index) { return at(address + index * STEP, PxContactPair.class); }

    /** Writes the pair's contact point into point (the first of the caller's array); returns how many it wrote. */
    public int extractContacts(PxContactPairPoint point, int capacity) {
        if (capacity < 1) return 0;
        set(point.position, position, 1.0);
        set(point.normal, normal, 1.0);
        set(point.impulse, normal, impulse);
        point.separation = 0.0f;
        return 1;
    }

    private static void set(PxVec3 target, double[] value, double scale) {
        target.setX((float) (value[0] * scale));
        target.setY((float) (value[1] * scale));
        target.setZ((float) (value[2] * scale));
    }
}
