// Stand-in for physx-jni's de.fabmax.physxjni.NativeLib on a machine without the PhysX natives: loading them fails.
package de.fabmax.physxjni;

import java.io.IOException;
import java.util.List;

public abstract class NativeLib {
    public abstract String getVersion();

    protected abstract List<String> getLibResourceNames();

    public void load() throws IOException {
        throw new UnsatisfiedLinkError("no " + getLibResourceNames() + " for PhysX " + getVersion());
    }
}
