// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: owns the main camera, target, render state and GUI renderer, and picks the crosshair's target; draws nothing.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GameRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final ItemInHandRenderer itemInHandRenderer;
    private final Lighting lighting = new Lighting();
    private final GraphicsResourceAllocator resourcePool = new GraphicsResourceAllocator() { };
    private final FogRenderer fogRenderer = new FogRenderer();
    private final ProjectionMatrixBuffer levelProjectionMatrixBuffer = new ProjectionMatrixBuffer("level");
    private final GuiRenderer guiRenderer = new GuiRenderer(gameRenderState.guiRenderState, featureRenderDispatcher, List.of());

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new TextureTarget("Main", width, height, true, GpuFormat.RGBA8_UNORM);
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft.getItemModelResolver());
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

    public Matrix4f getProjectionMatrix(float fov) {
        return new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) mainRenderTarget.width / Math.max(1, mainRenderTarget.height), 0.05F, 1024.0F);
    }

    /**
     * The level's part of a frame: the camera's projection goes to the render system, then the level renderer draws,
     * then the items in the player's hands.
     */
    public void renderLevel(DeltaTracker ticks) {
        Matrix4f projection = getProjectionMatrix(mainCamera.getFov());
        RenderSystem.setProjectionMatrix(levelProjectionMatrixBuffer.getBuffer(projection), ProjectionType.PERSPECTIVE);
        CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
        minecraft.levelRenderer.render(resourcePool, ticks, minecraft.hitResult != null, camera,
                mainCamera.getViewRotationMatrix(new Matrix4f()), fogRenderer.getBuffer(FogRenderer.FogMode.WORLD),
                new Vector4f(camera.fogData.color), true);
        renderItemInHand(ticks.getGameTimeDeltaPartialTick(false));
    }

    /** In first person with the GUI shown, the hands' items are submitted and their features rendered. */
    private void renderItemInHand(float delta) {
        if (minecraft.player == null || !minecraft.options.getCameraType().isFirstPerson() || minecraft.options.hideGui) return;
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        // The stand-in has no light engine: the hands are in full light.
        itemInHandRenderer.renderHandsWithItems(delta, new PoseStack(), nodes, minecraft.player, 0xF000F0);
        featureRenderDispatcher.renderAllFeatures(nodes);
    }

    /**
     * The GUI's part of a frame: the GUI (HUD and open screen) is extracted into a fresh GUI render state at the
     * pointer's position in GUI coordinates, then the GUI renderer draws that state.
     */
    public void renderGui(DeltaTracker ticks) {
        Window window = minecraft.getWindow();
        GuiRenderState state = gameRenderState.guiRenderState;
        state.reset();
        int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getWidth());
        int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getHeight());
        minecraft.gui.extractRenderState(new GuiGraphicsExtractor(state), mouseX, mouseY, ticks);
        guiRenderer.render(window.getWidth() / window.getGuiScaledWidth());
    }

    /**
     * What the crosshair is on, seen from the camera's entity (the local player): the nearest pickable entity along the
     * view nearer than the block hit, within the player's entity reach; else the block outline hit within its block
     * reach; else a miss where the reach ends. The client's hitResult and crosshairPickEntity hold it.
     */
    public void pick(float partialTick) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) return;
        double blockRange = player.blockInteractionRange();
        double entityRange = player.entityInteractionRange();
        double range = Math.max(blockRange, entityRange);
        Vec3 eye = player.getEyePosition(partialTick);
        HitResult block = player.pick(range, partialTick, false);
        double blockDistanceSqr = block.getLocation().distanceToSqr(eye);
        if (block.getType() != HitResult.Type.MISS) range = Math.sqrt(blockDistanceSqr);
        Vec3 view = player.getViewVector(partialTick);
        AABB area = player.getBoundingBox().expandTowards(view.scale(range)).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, eye.add(view.scale(range)), area,
                candidate -> !candidate.isSpectator() && candidate.isPickable(), range * range);
        HitResult hit = entity != null && entity.getLocation().distanceToSqr(eye) < blockDistanceSqr
                ? withinReach(entity, eye, entityRange) : withinReach(block, eye, blockRange);
        minecraft.hitResult = hit;
        minecraft.crosshairPickEntity = hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
    }

    /** The hit, or a miss at its point when that lies beyond the reach. */
    private static HitResult withinReach(HitResult hit, Vec3 eye, double reach) {
        Vec3 at = hit.getLocation();
        if (at.distanceToSqr(eye) < reach * reach) return hit;
        Direction side = Direction.getApproximateNearest(at.x - eye.x, at.y - eye.y, at.z - eye.z);
        return BlockHitResult.miss(at, side, BlockPos.containing(at));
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
        fogRenderer.close();
        levelProjectionMatrixBuffer.close();
        guiRenderer.close();
    }
}
