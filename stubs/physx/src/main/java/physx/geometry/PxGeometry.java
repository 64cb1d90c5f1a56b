// Stand-in for physx-jni's physx.geometry.PxGeometry on a machine without the PhysX natives: only the members the program calls.
package physx.geometry;

import physx.NativeObject;

public class PxGeometry extends NativeObject {
}
