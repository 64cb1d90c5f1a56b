/*
 * Draws the ceiling NPC block entity and its item form. register links the Wheatley item and both
 * NPC block items to their JSON meshes. renderGeometry draws only from the block whose PART is 4.
 * It takes a pose from the looping idle clip, or the rest pose when there is none, adds Wheatley's
 * sway and blink, and turns the head toward the entity's target. Opaque materials are then drawn
 * directly and translucent ones are queued with OpticalMeshRenderer.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.CeilingNpcBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the NPC model of a ceiling block from its centre part.
 */
public final class CeilingNpcRenderer extends ExtractedBlockRenderer<CeilingNpcBlockEntity> {
    /**
     * Running totals of time and draws; they are written only when PROFILE is on.
     */
    public static long renderedNanos, renderedCount;
    /**
     * Boolean.getBoolean reads a JVM system property, so profiling is on only with
     * -Djustify.profileNpcs=true.
     */
    private static final boolean PROFILE = Boolean.getBoolean("justify.profileNpcs");

    public CeilingNpcRenderer(BlockEntityRendererProvider.Context context) {}

    public static void register() {
        ResourceItemMeshes.register(ModPortals.WHEATLEY_ITEM, (Function<ItemStack, Identifier>) stack -> GameVersion.id("justify_portal_gun", "models/item/wheatley.json"), stack -> 0xffffff);
        for (CeilingNpcBlock block : new CeilingNpcBlock[] { ModPortals.GLADOS, ModPortals.WHEATLEY_BOSS })
            ResourceItemMeshes.register(block.asItem(), (Function<ItemStack, Identifier>) stack -> GameVersion.id("justify_portal_gun", "models/npc/"
                    + (block.wheatley ? "wheatley_boss" : "glados") + ".json"), stack -> 0xffffff);
    }

    /** Renders the ceiling model in a normalized item transform. */
    public static void renderItem(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        matrices.pushPose();
        try {
            // Centres, shrinks to 0.16, then shifts by (-0.5, 2, -0.5) in scaled units, which
            // raises the model 0.32 blocks.
            matrices.translate(.5,.5,.5); matrices.scale(.16f,.16f,.16f); matrices.translate(-.5,2,-.5);
            ResourceItemMeshes.render(stack,matrices,consumers,light,overlay,ResourceItemMeshes.pose(stack,0,0),-1);
        } finally { matrices.popPose(); }
    }

    @Override
    public void renderGeometry(CeilingNpcBlockEntity npc, float delta, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        // A removed entity or one with no level draws nothing.
        if (npc.isRemoved() || npc.getLevel()==null) return;
        BlockState liveState = npc.getLevel().getBlockState(npc.getBlockPos());
        // Reads the live world state, not the cached one. A replaced block or any part other than
        // 4 returns, so a multi-block NPC is drawn only once.
        if (liveState.getBlock()!=npc.getBlockState().getBlock() || !liveState.hasProperty((Property) CeilingNpcBlock.PART)
                || ((Integer) liveState.getValue((Property) CeilingNpcBlock.PART)).intValue()!=4) return;
        Frustum frustum = Minecraft.getInstance().gameRenderer.mainCamera().getCullFrustum();
        // Frustum culling is not applied while a shadow pass is running.
        if (!IrisCompatibility.isRenderingShadowPass() && frustum!=null && !frustum.isVisible(npc.getRenderBoundingBox())) return;
        long startedAt = PROFILE ? System.nanoTime() : 0;
        ItemStack model = new ItemStack(npc.getBlockState().getBlock());
        Identifier id = GameVersion.id("justify_portal_gun", "models/npc/" + (npc.wheatley() ? "wheatley_boss" : "glados") + ".json");
        ItemMeshRig rig = ResourceItemMeshes.rig(id);
        // Game ticks at 20 per second plus the partial tick: game time 100 with delta 0.5 gives
        // 5.025 s. The modulo loops the idle clip.
        double seconds = (npc.getLevel().getGameTime()+(double)delta)/20, duration = ResourceItemMeshes.clipDuration(id,"idle");
        ItemMeshRig.Pose pose = duration>0 ? ResourceItemMeshes.clipPose(id,"idle",seconds%duration) : ResourceItemMeshes.pose(model,0,0);
        // Slow roll of up to ±0.025 rad, repeating about every 10.5 s (2π/0.6).
        if (npc.wheatley()) pose = rig.turn(pose,"glados_center_X",new Vector3f(0,0,1),0.025f*(float)Math.sin(seconds*0.6));
        double renderedScale = ((CeilingNpcBlock)npc.getBlockState().getBlock()).modelScale();
        Vec3 player = npc.target(delta);
        if (player != null) {
            // Moves the target into model space with the inverse of the draw transform below:
            // offset from the block's anchor, undo the facing rotation, divide by the model scale,
            // then restore the (.5, 1, .5) pivot.
            Vec3 localPlayer = player.subtract(npc.getBlockPos().getX()+.5,npc.getBlockPos().getY()+1,
                    npc.getBlockPos().getZ()+.5).yRot((float)Math.toRadians(((Direction) npc.getBlockState().getValue(CeilingNpcBlock.FACING)).toYRot()))
                    .scale(1/renderedScale).add(.5,1,.5);
            pose = npc.wheatley() ? CeilingNpcPose.wheatley(rig,pose,localPlayer,npc.yaw(delta))
                    : CeilingNpcPose.glados(rig,pose,localPlayer,npc.yaw(delta));
        }
        if (npc.wheatley()) {
            // max(0,cos)^40 stays near 0 except at brief peaks about every 5.8 s (2π/1.08). At a
            // peak the lids close by 0.85 rad in opposite directions.
            float blink = (float)Math.pow(Math.max(0,Math.cos(seconds*1.08)),40);
            pose = rig.turn(pose,"eyelid_upper_main",new Vector3f(1,0,0),blink*0.85f);
            pose = rig.turn(pose,"eyelid_lower_main",new Vector3f(1,0,0),-blink*0.85f);
        }

        matrices.pushPose();
        try {
            // Pivot at (.5, 1, .5), rotate by the facing, scale, then move back, so the model
            // stays anchored while it turns and scales.
            matrices.translate(.5,1,.5);
            matrices.mulPose(Axis.YP.rotationDegrees(-((Direction) npc.getBlockState().getValue(CeilingNpcBlock.FACING)).toYRot()));
            matrices.scale((float)renderedScale,(float)renderedScale,(float)renderedScale);
            matrices.translate(-.5,-1,-.5);
            ResourceItemMeshes.render(model,matrices,consumers,light,overlay,pose,-1,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            // Translucent materials are queued with the current matrices and drawn later, not
            // here.
            if (ResourceItemMeshes.hasTranslucentMaterials(model))
                OpticalMeshRenderer.queue(model,matrices,light,overlay,pose);
        } finally { matrices.popPose(); }
        if (PROFILE) {
            renderedNanos += System.nanoTime()-startedAt;
            renderedCount++;
        }
    }

    /**
     * Keeps the renderer active when its block is outside the view, since the model extends beyond
     * that block.
     */
    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 96; }
    /**
     * Returns the same box the frustum test above uses.
     */
    @Override public AABB getRenderBoundingBox(CeilingNpcBlockEntity npc) { return npc.getRenderBoundingBox(); }
}
