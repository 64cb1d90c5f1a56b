// Stand-in for Minecraft's net.minecraft.client.Camera: follows its entity's eye with real position, rotation and view vectors.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final float DEPTH_FAR = 1024.0F;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private final AttributeProbe attributeProbe = new AttributeProbe();
    /** Bit 1: the view rotation matrix is stale; bit 2: the frustum is stale. */
    private int matrixPropertiesDirty = 3;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Level level;
    private Entity entity;
    private boolean initialized;
    private final Matrix4f viewRotation = new Matrix4f();
    private Frustum cullFrustum;

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity entity() {
        return entity;
    }

    public void update(DeltaTracker ticks) {
        if (entity == null) return;
        alignWithEntity(getCameraEntityPartialTicks(ticks));
        initialized = true;
    }

    public float getCameraEntityPartialTicks(DeltaTracker ticks) {
        return ticks.getGameTimeDeltaPartialTick(true);
    }

    private void alignWithEntity(float delta) {
        setRotation(entity.getYRot(), entity.getViewXRot(delta));
        setPosition(entity.getEyePosition(delta));
        if (isDetached()) setPosition(position.add(new Vec3(forwards).scale(-getMaxZoom(4.0F))));
    }

    /** How far behind the eye, up to distance, a detached camera can sit before the view back hits a block. */
    private float getMaxZoom(float distance) {
        Vec3 back = position.add(new Vec3(forwards).scale(-distance));
        BlockHitResult hit = level.clip(new ClipContext(position, back, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.MISS ? distance : (float) hit.getLocation().distanceTo(position);
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
        matrixPropertiesDirty |= 3;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
        matrixPropertiesDirty |= 2;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public boolean isDetached() {
        // Always false in this stub, so alignWithEntity never pulls the camera back behind the
        // eye; in the game the camera is detached in the third-person views.
        return false;
    }

    private float calculateFov(float delta) {
        // Returns only the FOV option and ignores delta; the game also blends in the player's
        // field-of-view modifier and narrows the view when the camera is in water or lava.
        return Minecraft.getInstance().options.fov().get();
    }

    private float calculateHudFov(float delta) {
        return 70.0F;
    }

    public float getFov() {
        return calculateFov(1.0F);
    }

    public FogType getFluidInCamera() {
        if (level == null) return FogType.NONE;
        // Any non-empty fluid gives WATER in this stub, whereas the game gives lava its own fog
        // type.
        return level.getFluidState(blockPosition()).isEmpty() ? FogType.NONE : FogType.WATER;
    }

    public Matrix4f getViewRotationMatrix(Matrix4f dest) {
        if ((matrixPropertiesDirty & 1) != 0) {
            viewRotation.rotation(new Quaternionf(rotation).conjugate());
            matrixPropertiesDirty &= ~1;
        }
        return dest.set(viewRotation);
    }

    public Frustum getCullFrustum() {
        if (cullFrustum == null || (matrixPropertiesDirty & 2) != 0) {
            // The aspect ratio is fixed at 16:9 in this stub; the game takes it from the window's
            // width and height.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(getFov()), 16.0F / 9.0F, 0.05F,
                    DEPTH_FAR);
            cullFrustum = new Frustum(getViewRotationMatrix(new Matrix4f()), projection);
            cullFrustum.prepare(position.x, position.y, position.z);
            matrixPropertiesDirty &= ~2;
        }
        return cullFrustum;
    }

    public AttributeProbe attributeProbe() {
        return attributeProbe;
    }

    public void extractRenderState(CameraRenderState state, float delta) {
        state.initialized = initialized;
        state.pos = position;
        state.blockPos = blockPosition();
        state.xRot = xRot;
        state.yRot = yRot;
        state.orientation.set(rotation);
        state.fogType = getFluidInCamera();
        state.hudFov = calculateHudFov(delta);
        state.depthFar = DEPTH_FAR;
        getViewRotationMatrix(state.viewRotationMatrix);
        state.projectionMatrix.setPerspective((float) Math.toRadians(calculateFov(delta)), 16.0F / 9.0F, 0.05F, DEPTH_FAR);
        state.cullFrustum.set(getCullFrustum());
    }

    /** Samples the surroundings at the camera each tick; the stand-in samples nothing. */
    public static final class AttributeProbe {
        public void tick(Level level, Vec3 position) {
        }
    }
}
