// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: takes the queued submits of a frame; no GPU draws them.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {
    public void renderAllFeatures(SubmitNodeStorage storage) {
        storage.clear();
    }
}
