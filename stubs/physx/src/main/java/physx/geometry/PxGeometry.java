// Stand-in for physx-jni's physx.geometry.PxGeometry: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.geometry;

import physx.NativeObject;

public class PxGeometry extends NativeObject {
}
