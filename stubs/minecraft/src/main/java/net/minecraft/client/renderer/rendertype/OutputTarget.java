// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.OutputTarget: the render target a type draws into.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;

public final class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget();

    private OutputTarget() {
    }

    public RenderTarget getRenderTarget() {
        return Minecraft.getInstance().gameRenderer.mainRenderTarget();
    }
}
