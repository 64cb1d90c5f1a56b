// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only the members the program calls.
package net.minecraft.world.entity.ai.navigation;

/** Nothing plans or follows paths in the stand-in, so there is never a path to stop. */
public class PathNavigation {
    public void stop() {
    }
}
