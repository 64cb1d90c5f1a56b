/*
 * Renders the GLaDOS and Wheatley ceiling NPC block entities from mesh resources, and registers
 * those meshes for their items. For each frame it loops the "idle" clip by game time. It adds
 * Wheatley's sway and blink, and aims the head at the entity's target after turning that target
 * into model space. It then draws the opaque materials and queues any translucent ones for
 * OpticalMeshRenderer. A system property turns on timing, which adds to static counters.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.draviria.justifylasers.block.CeilingNpcBlock;
import net.draviria.justifylasers.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CeilingNpcRenderer extends ExtractedBlockRenderer<CeilingNpcBlockEntity> {
    /**
     * Running totals, updated only when PROFILE is on and never reset here.
     */
    public static long renderedNanos, renderedCount;
    /**
     * Read once from the JVM system property "justify.profileNpcs" and true only when it equals
     * "true".
     */
    private static final boolean PROFILE = Boolean.getBoolean("justify.profileNpcs");

    public CeilingNpcRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * The Wheatley item uses wheatley.json. Each ceiling NPC block item uses glados.json or
     * wheatley_boss.json, depending on its wheatley flag. Every one is tinted 0xffffff.
     */
    public static void register() {
        ResourceItemMeshes.register(ModPortals.WHEATLEY_ITEM, (Function<ItemStack, Identifier>) s -> GameVersion.id("justify_portal_gun",
            "models/item/wheatley.json"), s -> 0xffffff);
        for (CeilingNpcBlock block : new CeilingNpcBlock[] {ModPortals.GLADOS, ModPortals.WHEATLEY_BOSS}) {
            ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, Identifier>) item -> GameVersion.id("justify_portal_gun",
                "models/npc/" + (block.wheatley ? "wheatley_boss" : "glados") + ".json"), s -> 0xffffff);
        }
    }

    /**
     * Net transform: a model point p lands at (0.5,0.5,0.5) + 0.16·(p + (−0.5, 2, −0.5)). For
     * example, model point (0.5, −2, 0.5) lands at the block centre.
     */
    public static void renderItem(ItemStack item, PoseStack pose, ModelDrawSource buffer, int light, int overlay) {
        pose.pushPose();
        try {
            pose.translate(.5, .5, .5);
            pose.scale(.16f, .16f, .16f);
            pose.translate(-.5, 2.0, -.5);
            ResourceItemMeshes.render(item, pose, buffer, light, overlay,
                ResourceItemMeshes.pose(item, 0, 0), -1);
        } finally { pose.popPose(); }
    }

    @Override
    public void renderGeometry(CeilingNpcBlockEntity entity, float delta, PoseStack pose, ModelDrawSource buffer, int light, int overlay) {
        if (entity.isRemoved() || entity.getLevel() == null) return;
        // The live block state in the level is checked, not the state held by the entity, so a
        // replaced block or another part of the multi-block structure does not draw again.
        BlockState actual = entity.getLevel().getBlockState(entity.getBlockPos());
        // Only the part with index 4 draws the model.
        if (actual.getBlock() != entity.getBlockState().getBlock() || !actual.hasProperty(CeilingNpcBlock.PART)
            || actual.getValue(CeilingNpcBlock.PART) != 4) return;

        // Frustum culling is skipped in an Iris shadow pass, so NPCs outside the view still cast
        // shadows. A null frustum also means the NPC is drawn.
        Frustum visibility = Minecraft.getInstance().gameRenderer.mainCamera().getCullFrustum();
        if (!IrisCompatibility.isRenderingShadowPass() && visibility != null
            && !visibility.isVisible(entity.getRenderBoundingBox())) return;

        long startedAt = PROFILE ? System.nanoTime() : 0;
        ItemStack item = new ItemStack(entity.getBlockState().getBlock());
        Identifier id = GameVersion.id("justify_portal_gun",
            "models/npc/" + (entity.wheatley() ? "wheatley_boss" : "glados") + ".json");
        ItemMeshRig rig = ResourceItemMeshes.rig(id);
        // Game ticks plus the partial tick, divided by 20 ticks per second.
        double seconds = (entity.getLevel().getGameTime() + (double) delta) / 20d;
        double idleDuration = ResourceItemMeshes.clipDuration(id, "idle");
        // The idle clip loops through the modulo. Without an idle clip, the plain item pose is
        // used.
        ItemMeshRig.Pose pose2 = idleDuration > 0 ? ResourceItemMeshes.clipPose(id, "idle", seconds % idleDuration)
            : ResourceItemMeshes.pose(item, 0, 0);
        // Wheatley sways ±0.025 rad about "glados_center_X" on Z, about once every 10.5 s
        // (2π/0.6).
        if (entity.wheatley()) pose2 = rig.turn(pose2, "glados_center_X", new Vector3f(0, 0, 1),
            .025f * (float) Math.sin(seconds * .6));
        double scale = ((CeilingNpcBlock) entity.getBlockState().getBlock()).modelScale();
        Vec3 target = entity.target(delta);
        if (target != null) {
            // Turns the world target into model space by undoing the transform below. It takes the
            // target relative to the pivot at the block's top centre, undoes the facing rotation,
            // divides by the scale, and moves back by the pivot.
            Vec3 local = target.subtract(entity.getBlockPos().getX() + .5,
                    entity.getBlockPos().getY() + 1, entity.getBlockPos().getZ() + .5)
                .yRot((float) Math.toRadians(entity.getBlockState().getValue(CeilingNpcBlock.FACING).toYRot()))
                .scale(1 / scale).add(.5, 1, .5);
            pose2 = entity.wheatley()
                ? CeilingNpcPose.wheatley(rig, pose2, local, entity.yaw(delta))
                : CeilingNpcPose.glados(rig, pose2, local, entity.yaw(delta));
        }
        if (entity.wheatley()) {
            // cos⁴⁰ clipped at zero is near 1 only briefly at each peak, giving a blink of up to
            // 0.85 rad about every 5.8 s (2π/1.08).
            float blink = (float) Math.pow(Math.max(0, Math.cos(seconds * 1.08)), 40) * .85f;
            // The upper and lower lids turn by the same angle in opposite directions.
            pose2 = rig.turn(pose2, "eyelid_upper_main", new Vector3f(1, 0, 0), blink);
            pose2 = rig.turn(pose2, "eyelid_lower_main", new Vector3f(1, 0, 0), -blink);
        }

        pose.pushPose();
        try {
            // Rotation and scale pivot on (0.5, 1, 0.5), the centre of the block's top face, which
            // matches the target conversion above.
            pose.translate(.5, 1.0, .5);
            pose.mulPose(Axis.YP.rotationDegrees(-entity.getBlockState().getValue(CeilingNpcBlock.FACING).toYRot()));
            pose.scale((float) scale, (float) scale, (float) scale);
            pose.translate(-.5, -1.0, -.5);
            ResourceItemMeshes.render(item, pose, buffer, light, overlay, pose2, -1,
                ResourceItemMeshes.MaterialPass.OPAQUE);
            // Translucent materials are queued with the pose stack as it is at this point, before
            // the pop.
            if (ResourceItemMeshes.hasTranslucentMaterials(item)) {
                OpticalMeshRenderer.queue(item, pose, light, overlay, pose2);
            }
        } finally { pose.popPose(); }
        if (PROFILE) { renderedNanos += System.nanoTime() - startedAt; renderedCount++; }
    }

    /**
     * Off-screen drawing is on, the view distance is 96, and culling uses the entity's own render
     * box rather than the block's.
     */
    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 96; }
    public AABB getRenderBoundingBox(CeilingNpcBlockEntity entity) { return entity.getRenderBoundingBox(); }
}
