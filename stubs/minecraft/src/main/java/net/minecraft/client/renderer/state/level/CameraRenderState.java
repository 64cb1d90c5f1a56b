// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: only the members the program calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public Vec3 pos = Vec3.ZERO;
    public float xRot;
    public float yRot;
    public boolean initialized;
    public boolean isPanoramicMode;
    public boolean isFrustumCaptured;
    public boolean smartCull = true;
    public final Quaternionf orientation = new Quaternionf();
    public final Frustum cullFrustum = new Frustum();
    public FogType fogType = FogType.NONE;
    public float hudFov;
    public float depthFar;
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public FogData fogData = new FogData();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
}
