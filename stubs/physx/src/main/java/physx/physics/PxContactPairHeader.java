// Stand-in for physx-jni's physx.physics.PxContactPairHeader: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;

public class PxContactPairHeader extends NativeObject {
    private final PxActor[] actors;

    PxContactPairHeader(PxActor first, PxActor second) {
        actors = new PxActor[] {first, second};
    }

    public PxActor getActors(int index) { return actors[index]; }
}
