// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRendererType: a named kind of queued submit.
package net.minecraft.client.renderer.feature;

public final class FeatureRendererType<T> {
    private final String name;

    private FeatureRendererType(String name) {
        this.name = name;
    }

    public static <T> FeatureRendererType<T> create(String name) {
        return new FeatureRendererType<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
