// Stand-in for Minecraft's net.minecraft.client.renderer.feature.submit.BatchableSubmit: only the members the program calls.
package net.minecraft.client.renderer.feature.submit;

import net.minecraft.client.renderer.feature.FeatureRendererType;

public interface BatchableSubmit {
    Object batchKey();

    FeatureRendererType<?> featureType();
}
