// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.LayeringTransform: only the members the program calls.
package net.minecraft.client.renderer.rendertype;

public final class LayeringTransform {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform();

    private LayeringTransform() {
    }
}
