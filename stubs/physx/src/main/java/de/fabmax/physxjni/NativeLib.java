// Stand-in for physx-jni's de.fabmax.physxjni.NativeLib: plain Java, no native code; loading checks that the libraries are where they are asked for and loads nothing.
package de.fabmax.physxjni;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public abstract class NativeLib {
    public abstract String getVersion();

    protected abstract List<String> getLibResourceNames();

    /** Each library must be in physxjni.nativeLibLocation; nothing is loaded. */
    public void load() throws IOException {
        for (String name : getLibResourceNames()) require(name);
    }

    static void require(String name) {
        Path file = Path.of(System.getProperty("physxjni.nativeLibLocation", "")).resolve(name);
        if (!Files.isRegularFile(file)) throw new UnsatisfiedLinkError("no " + name + " in " + file.getParent());
    }
}
