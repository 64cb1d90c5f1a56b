// Stand-in for physx-jni's physx.physics.PxScene on a machine without the PhysX natives: only the members the program calls.
package physx.physics;

import physx.NativeObject;

public class PxScene extends NativeObject {
    public void addActor(PxActor actor) { throw missing(); }
    public void removeActor(PxActor actor) { throw missing(); }
    public void simulate(float seconds) { throw missing(); }
    public boolean fetchResults(boolean block) { throw missing(); }
    public void release() { throw missing(); }
}
