/*
 * Draws ceiling NPC block entities from JSON mesh models. Each model plays a looping idle clip,
 * with extra sway and blinking for the wheatley variant, and turns toward a target when there is
 * one. register binds the item and blocks to their model ids, and renderItem draws the small
 * inventory form. render draws only from the block whose PART is 4 and culls against the level
 * renderer's frustum. It builds the pose, draws opaque materials at once and hands translucent
 * ones to OpticalMeshRenderer. renderedNanos and renderedCount grow only when the
 * justify.profileNpcs system property is true.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.forge.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.mixin.client.MirrorFrustumAccess;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CeilingNpcRenderer implements BlockEntityRenderer<CeilingNpcBlockEntity> {
    /**
     * Running totals shared by every instance; nothing here resets them.
     */
    public static long renderedNanos;
    public static long renderedCount;
    /**
     * Boolean.getBoolean reads the system property once, when the class loads.
     */
    private static final boolean PROFILE = Boolean.getBoolean("justify.profileNpcs");
    public CeilingNpcRenderer(BlockEntityRendererProvider.Context context) {}

    public static void register() {
        ResourceItemMeshes.register(ModPortals.WHEATLEY_ITEM, (Function<ItemStack, ResourceLocation>) stack -> GameVersion.id("justify_portal_gun", "models/item/wheatley.json"), stack -> 0xffffff);
        for (CeilingNpcBlock block : new CeilingNpcBlock[]{ModPortals.GLADOS, ModPortals.WHEATLEY_BOSS})
            ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, ResourceLocation>) stack -> GameVersion.id("justify_portal_gun", "models/npc/" + (block.wheatley ? "wheatley_boss" : "glados") + ".json"), stack -> 0xffffff);
    }

    public static void renderItem(ItemStack stack, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
        matrices.pushPose();
        try {
            // After scaling to .16, the translate of (-.5, 2, -.5) moves the model by (-.08, .32,
            // -.08) blocks from the item centre.
            matrices.translate(.5, .5, .5); matrices.scale(.16f, .16f, .16f); matrices.translate(-.5, 2, -.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, ResourceItemMeshes.pose(stack, 0, 0), -1);
        } finally { matrices.popPose(); }
    }

    @Override
    public void render(CeilingNpcBlockEntity be, float delta, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
        if (be.isRemoved() || be.getLevel() == null) return;
        BlockState actual = be.getLevel().getBlockState(be.getBlockPos());
        // The model spans several blocks, and only the part-4 block draws it, so it appears once.
        // An entity whose block has since changed in the world draws nothing.
        if (actual.getBlock() != be.getBlockState().getBlock() || !actual.hasProperty(CeilingNpcBlock.PART) || actual.getValue(CeilingNpcBlock.PART) != 4) return;
        Frustum frustum = ((MirrorFrustumAccess) Minecraft.getInstance().levelRenderer).justifylasers$frustum();
        // No culling is done during the Iris shadow pass, where the main camera's frustum does not
        // apply, or when the accessor returns no frustum.
        if (!IrisCompatibility.isRenderingShadowPass() && frustum != null && !frustum.isVisible(be.getRenderBoundingBox())) return;
        long started = PROFILE ? System.nanoTime() : 0;
        ItemStack stack = new ItemStack(be.getBlockState().getBlock());
        ResourceLocation id = GameVersion.id("justify_portal_gun", "models/npc/" + (be.wheatley() ? "wheatley_boss" : "glados") + ".json");
        ItemMeshRig rig = ResourceItemMeshes.rig(id);
        // Time is in seconds (game ticks plus the partial tick, divided by 20). time % duration
        // loops the idle clip, and a duration of 0 or less falls back to the static pose.
        double time = ((double) be.getLevel().getGameTime() + delta) / 20.0, duration = ResourceItemMeshes.clipDuration(id, "idle");
        ItemMeshRig.Pose pose = duration > 0 ? ResourceItemMeshes.clipPose(id, "idle", time % duration) : ResourceItemMeshes.pose(stack, 0, 0);
        // A sway of up to .025 rad about Z, repeating every 2π/.6, about 10.5 seconds.
        if (be.wheatley()) pose = rig.turn(pose, "glados_center_X", new Vector3f(0, 0, 1), .025f * (float) Math.sin(time * .6));
        double scale = ((CeilingNpcBlock) be.getBlockState().getBlock()).modelScale();
        Vec3 target = be.target(delta);
        if (target != null) {
            // Maps the world target into model space as the inverse of the transform on the pose
            // stack below. It is taken relative to the block's top centre, turned by the facing
            // yaw to undo the -yaw mulPose, divided by the model scale, then offset by (.5, 1, .5)
            // to cancel translate(-.5, -1, -.5).
            Vec3 m = target.subtract(be.getBlockPos().getX() + .5, be.getBlockPos().getY() + 1, be.getBlockPos().getZ() + .5)
                    .yRot((float) Math.toRadians(be.getBlockState().getValue(CeilingNpcBlock.FACING).toYRot())).scale(1 / scale).add(.5, 1, .5);
            pose = be.wheatley() ? CeilingNpcPose.wheatley(rig, pose, m, be.yaw(delta)) : CeilingNpcPose.glados(rig, pose, m, be.yaw(delta));
        }
        if (be.wheatley()) {
            // cos raised to the 40th power, floored at 0, stays near zero except for a short spike
            // every 2π/1.08, about 5.8 seconds. At the peak the upper and lower lids turn .85 rad
            // in opposite directions.
            float blink = (float) Math.pow(Math.max(0, Math.cos(time * 1.08)), 40);
            pose = rig.turn(pose, "eyelid_upper_main", new Vector3f(1, 0, 0), blink * .85f);
            pose = rig.turn(pose, "eyelid_lower_main", new Vector3f(1, 0, 0), -blink * .85f);
        }
        matrices.pushPose();
        try {
            matrices.translate(.5, 1, .5); matrices.mulPose(Axis.YP.rotationDegrees(-be.getBlockState().getValue(CeilingNpcBlock.FACING).toYRot()));
            matrices.scale((float) scale, (float) scale, (float) scale); matrices.translate(-.5, -1, -.5);
            // Only opaque materials are drawn here. Translucent ones are queued with the current
            // matrices and pose so OpticalMeshRenderer draws them later.
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, pose, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(stack)) OpticalMeshRenderer.queue(stack, matrices, light, overlay, pose);
        } finally { matrices.popPose(); }
        // Only renders that got past the early returns and culling are timed.
        if (PROFILE) { renderedNanos += System.nanoTime() - started; renderedCount++; }
    }

    /**
     * Keeps the renderer running when its block position is off screen, since the scaled model
     * reaches well past its block.
     */
    @Override public boolean shouldRenderOffScreen(CeilingNpcBlockEntity be) { return true; }
    public int getViewDistance() { return 96; }
    public AABB getRenderBoundingBox(CeilingNpcBlockEntity be) { return be.getRenderBoundingBox(); }
}
