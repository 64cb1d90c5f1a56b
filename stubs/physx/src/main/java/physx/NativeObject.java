// Stand-in for physx-jni's physx.NativeObject on a machine without the PhysX natives: every native call fails.
package physx;

public class NativeObject {
    /** Every native object needs the natives, which are absent, so none can be made. */
    protected NativeObject() {
        throw missing();
    }

    protected static UnsatisfiedLinkError missing() {
        return new UnsatisfiedLinkError("PhysX natives are not loaded");
    }

    public long getAddress() { throw missing(); }
    public void destroy() { throw missing(); }
}
