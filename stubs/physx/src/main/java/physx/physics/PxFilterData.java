// Stand-in for physx-jni's physx.physics.PxFilterData: plain Java, no native code (what a scene step simulates, and what not: physx.physics.PxScene).
package physx.physics;

import physx.NativeObject;

public class PxFilterData extends NativeObject {
    final int word0, word1, word2, word3;

    public PxFilterData(int word0, int word1, int word2, int word3) {
        this.word0 = word0;
        this.word1 = word1;
        this.word2 = word2;
        this.word3 = word3;
    }
}
