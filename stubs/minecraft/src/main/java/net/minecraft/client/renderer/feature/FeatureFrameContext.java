// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureFrameContext: only the members the program calls.
package net.minecraft.client.renderer.feature;

public final class FeatureFrameContext {
}
