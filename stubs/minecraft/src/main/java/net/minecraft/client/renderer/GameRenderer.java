// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: owns the main camera, target and render state; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;

public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Lighting lighting = new Lighting();

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new TextureTarget("Main", width, height, true, GpuFormat.RGBA8_UNORM);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    public Lighting lighting() {
        return lighting;
    }

    public float bossOverlayWorldDarkening(float delta) {
        return 0.0F;
    }

    /** One client tick: the camera follows the player and the held items are brought up to date. */
    public void tick() {
        if (minecraft.player != null) {
            mainCamera.setLevel(minecraft.level);
            mainCamera.setEntity(minecraft.player);
            mainCamera.update(minecraft.getDeltaTracker());
        }
        itemInHandRenderer.tick();
    }

    @Override
    public void close() {
        mainRenderTarget.destroyBuffers();
    }
}
