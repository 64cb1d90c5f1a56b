// Stand-in for physx-jni's physx.physics.PxContactPair on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxContactPair extends NativeObject {
    public static PxContactPair arrayGet(long address, int index) { throw missing(); }
    public int extractContacts(PxContactPairPoint points, int capacity) { throw missing(); }
}
