// Stand-in for physx-jni's de.fabmax.physxjni.Loader: plain Java, no native code; loading checks that the library is where it is asked for and loads nothing.
package de.fabmax.physxjni;

public final class Loader {
    private Loader() {
    }

    /**
     * With physxjni.loadFromResources=false the bindings library must be in physxjni.nativeLibLocation, as the real
     * loader reads it from there; the stand-in's classes need no native code, so nothing is loaded.
     */
    public static void load() {
        if (Boolean.parseBoolean(System.getProperty("physxjni.loadFromResources", "true"))) return;
        NativeLib.require(System.mapLibraryName("PhysXJniBindings_64"));
    }
}
