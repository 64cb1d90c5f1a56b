/*
 * Draws the turret factory's animated mesh, both in the world and as an item. In the world,
 * renderGeometry draws only for the primary part of the block and only when that part is visible.
 * It centres and rotates the 3×3 model by the block's facing, then draws it in a pose from the
 * looping clip. The item path draws the same model at time zero, shrunk into one block. pose()
 * caches sampled frames so nearby frame times reuse one sample, and register() must run so
 * ResourceItemMeshes can resolve MODEL for the factory item.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.function.Function;

import net.draviria.justifylasers.block.TurretFactoryBlock;
import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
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

public final class TurretFactoryRenderer extends ExtractedBlockRenderer<TurretFactoryBlockEntity> {
    public static final Identifier MODEL = GameVersion.id("justify_portal_gun", "models/machinery/turret_factory.json");

    /**
     * The third constructor argument makes iteration follow access order, so the first key is
     * always the least recently used. pose() relies on this to evict entries once the map holds
     * more than 96.
     */
    private static final LinkedHashMap<Long, ItemMeshRig.Pose> POSES = new LinkedHashMap<>(96, 0.75F, true);
    private static ItemMeshRig lastRig;
    /**
     * Shared stack built on first use by item() and reused for every world render of any factory.
     */
    private static ItemStack item;

    public TurretFactoryRenderer(BlockEntityRendererProvider.Context context) {}

    public static void register() {
        ResourceItemMeshes.register(ModPortals.TURRET_FACTORY.asItem(), (Function<ItemStack, Identifier>) s -> MODEL, s -> 0xffffff);
    }

    private static ItemStack item() {
        if (item == null) item = new ItemStack(ModPortals.TURRET_FACTORY);
        return item;
    }

    private static ItemMeshRig.Pose pose(double seconds) {
        var rig = ResourceItemMeshes.rig(MODEL);
        // Cached poses are only valid for the rig they were sampled from, so a different rig
        // instance drops them all.
        if (rig != lastRig) {
            POSES.clear();
            lastRig = rig;
        }
        double cycle = ResourceItemMeshes.clipDuration(MODEL, "loop");
        // Time is wrapped into the cycle and snapped to 1/60 s steps. For example, with a 2 s
        // cycle and seconds = 3.51, the remainder is 1.51, giving key 91 and a sample at 91/60 ≈
        // 1.517 s. With a zero or negative duration every call uses key 0.
        long key = cycle > 0 ? Math.round((seconds % cycle) * 60) : 0;
        var pose = POSES.get(key);
        if (pose == null) {
            pose = ResourceItemMeshes.clipPose(MODEL, "loop", key / 60.0);
            POSES.put(key, pose);
            // Removes the least recently used frame to keep at most 96 entries.
            if (POSES.size() > 96) POSES.remove(POSES.keySet().iterator().next());
        }
        return pose;
    }

    public static void renderItem(ItemStack stack, PoseStack m, ModelDrawSource c, int light, int overlay) {
        m.pushPose();
        try {
            m.translate(.5, .5, .5);
            // With the centring moves on either side, the model's 0..3 range maps onto 0..1, so
            // the point at 1.5 lands at the block centre 0.5.
            m.scale(1f / 3f, 1f / 3f, 1f / 3f);
            m.translate(-1.5, -1.5, -1.5);
            ResourceItemMeshes.render(stack, m, c, light, overlay, pose(0), 0xffffffff);
        } finally { m.popPose(); }
    }

    @Override
    public void renderGeometry(TurretFactoryBlockEntity be, float delta, PoseStack m, ModelDrawSource c, int light, int overlay) {
        if (be.isRemoved() || be.getLevel() == null) return;
        BlockState state = be.getLevel().getBlockState(be.getBlockPos());
        // Only the block whose PART is 0 draws, so the multi-block factory is drawn once rather
        // than once per block.
        if (!(state.getBlock() instanceof TurretFactoryBlock) || state.getValue(TurretFactoryBlock.PART) != 0) return;
        AABB box = be.getRenderBoundingBox();
        Frustum frustum = Minecraft.getInstance().gameRenderer.mainCamera().getCullFrustum();
        // Frustum culling is skipped during the shader shadow pass, so a factory outside the
        // camera view still casts a shadow.
        if (!IrisCompatibility.isRenderingShadowPass() && frustum != null && !frustum.isVisible(box)) return;
        m.pushPose();
        try {
            // Moves from this block's origin to the centre of the footprint: 1.5 past the bounding
            // box's minimum X and Z, at height 1.5.
            m.translate(box.minX - be.getBlockPos().getX() + 1.5, 1.5, box.minZ - be.getBlockPos().getZ() + 1.5);
            m.mulPose(Axis.YP.rotationDegrees(-state.getValue(TurretFactoryBlock.FACING).toYRot()));
            m.translate(-1.5, -1.5, -1.5);
            // Animation time comes from the block entity, so each factory's loop runs on its own
            // clock through the shared pose cache.
            ResourceItemMeshes.render(item(), m, c, light, overlay, pose(be.animationSeconds(delta)), 0xffffffff);
        } finally { m.popPose(); }
    }

    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 64; }
    public AABB getRenderBoundingBox(TurretFactoryBlockEntity be) { return be.getRenderBoundingBox(); }
}
