// Stand-in for Minecraft's net.minecraft.client.renderer.feature.CustomFeatureRenderer: only the members the program calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.BatchableSubmit;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class CustomFeatureRenderer {
    public static final FeatureRendererType<Submit> TYPE = FeatureRendererType.create("custom geometry");

    private CustomFeatureRenderer() {
    }

    public record Submit(PoseStack.Pose pose, RenderType material, SubmitNodeCollector.CustomGeometryRenderer geometry)
            implements BatchableSubmit {
        @Override
        public Object batchKey() {
            return material;
        }

        @Override
        public FeatureRendererType<Submit> featureType() {
            return TYPE;
        }
    }
}
