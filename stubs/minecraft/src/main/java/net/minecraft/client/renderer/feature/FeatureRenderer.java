// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderer: only the members the program calls.
package net.minecraft.client.renderer.feature;

import java.util.List;
import net.minecraft.client.renderer.feature.submit.BatchableSubmit;

public interface FeatureRenderer<T extends BatchableSubmit> extends AutoCloseable {
    void prepareGroup(FeatureFrameContext context, List<T> submits, boolean strictlyOrdered);

    void executeGroup(FeatureFrameContext context, int group, List<T> submits, boolean strictlyOrdered);

    void finishExecute(FeatureFrameContext context);

    @Override
    void close();
}
