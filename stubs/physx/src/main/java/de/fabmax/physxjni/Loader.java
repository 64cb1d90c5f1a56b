// Stand-in for physx-jni's de.fabmax.physxjni.Loader on a machine without the PhysX natives: loading them fails.
package de.fabmax.physxjni;

public final class Loader {
    private Loader() {
    }

    public static void load() {
        throw new UnsatisfiedLinkError("no PhysXJniBindings_64 in " + System.getProperty("physxjni.nativeLibLocation"));
    }
}
