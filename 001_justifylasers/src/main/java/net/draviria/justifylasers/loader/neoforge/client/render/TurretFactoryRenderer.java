/*
 * Draws the turret factory model both as an item icon and as a placed multi-block structure, and
 * both paths use the model's "loop" clip. pose() rounds the requested time to a 60 fps frame index
 * and keeps up to 96 sampled poses in an access-ordered map. The map is emptied whenever the rig
 * returned for MODEL is a different object. renderGeometry draws only from the block whose PART is
 * 0 and culls against the main camera frustum unless Iris is drawing its shadow pass. renderItem
 * squeezes the same model into one block at time zero.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Renders the multi-block turret factory model once, from its origin part. */
public final class TurretFactoryRenderer extends ExtractedBlockRenderer<TurretFactoryBlockEntity> {
    public static final Identifier MODEL = GameVersion.id("justify_portal_gun", "models/machinery/turret_factory.json");

    /** Small LRU cache of sampled loop frames, keyed by frame index at 60 frames per second. */
    private static final LinkedHashMap<Long, ItemMeshRig.Pose> POSES = new LinkedHashMap<>(96, 0.75f, true);
    /**
     * The rig the cache was filled from, compared by identity in pose() so a replaced rig discards
     * every stale frame.
     */
    private static ItemMeshRig lastRig;
    /**
     * Created lazily by item() and then reused for every block render.
     */
    private static ItemStack item;

    public TurretFactoryRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static void register() {
        ResourceItemMeshes.register(ModPortals.TURRET_FACTORY.asItem(), (Function<ItemStack, Identifier>) item -> MODEL, item -> 0xFFFFFF);
    }

    private static ItemStack item() {
        if (item == null) item = new ItemStack(ModPortals.TURRET_FACTORY);
        return item;
    }

    private static ItemMeshRig.Pose pose(double seconds) {
        ItemMeshRig rig = ResourceItemMeshes.rig(MODEL);
        if (rig != lastRig) {
            POSES.clear();
            lastRig = rig;
        }
        double duration = ResourceItemMeshes.clipDuration(MODEL, "loop");
        // The time wraps into one clip length and becomes a 60 fps frame: with a duration of 2.5 s
        // and 3.1 s elapsed, 0.6 s rounds to frame 36. A zero or negative duration pins the frame
        // at 0.
        long frame = duration <= 0.0 ? 0L : Math.round(seconds % duration * 60.0);
        ItemMeshRig.Pose result = POSES.get(frame);
        if (result == null) {
            // Samples at frame / 60 rather than the raw time, so the cached pose is exactly the
            // one its key names.
            result = ResourceItemMeshes.clipPose(MODEL, "loop", frame / 60.0);
            POSES.put(frame, result);
            // With access ordering on, the first key is the least recently used one, and it is
            // evicted as soon as a 97th frame is added.
            if (POSES.size() > 96) POSES.remove(POSES.keySet().iterator().next());
        }
        return result;
    }

    /** Renders the complete factory scaled down from its three-block space into one block. */
    public static void renderItem(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        matrices.pushPose();
        try {
            // Centres, scales by a third and shifts by -1.5 so the model's 0..3 cube lands in
            // 0..1: model corner (3, 3, 3) becomes 1.5 × 1/3 + 0.5 = 1.
            matrices.translate(0.5, 0.5, 0.5);
            matrices.scale(1f / 3f, 1f / 3f, 1f / 3f);
            matrices.translate(-1.5, -1.5, -1.5);
            // Item icons always show the clip's first frame.
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, pose(0), -1);
        } finally {
            matrices.popPose();
        }
    }

    /** Only the part-0 block draws the whole model, skipped when its bounds are outside the view frustum. */
    @Override
    public void renderGeometry(TurretFactoryBlockEntity be, float partial, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        if (be.isRemoved() || be.getLevel() == null) return;
        BlockState state = be.getLevel().getBlockState(be.getBlockPos());
        // Only part 0 continues, so the structure is drawn once rather than once per part.
        if (!(state.getBlock() instanceof TurretFactoryBlock) || state.getValue(TurretFactoryBlock.PART) != 0) return;

        AABB bounds = be.getRenderBoundingBox();
        Frustum frustum = Minecraft.getInstance().gameRenderer.mainCamera().getCullFrustum();
        // Culling is skipped during the Iris shadow pass, where the main camera's frustum is not
        // the view being drawn.
        if (!IrisCompatibility.isRenderingShadowPass() && frustum != null && !frustum.isVisible(bounds)) return;

        matrices.pushPose();
        try {
            // Moves to the centre of the footprint relative to this block, so the facing rotation
            // turns the model about its middle; the later -1.5 shift returns to the model's origin
            // corner.
            matrices.translate(bounds.minX - be.getBlockPos().getX() + 1.5, 1.5, bounds.minZ - be.getBlockPos().getZ() + 1.5);
            matrices.mulPose(Axis.YP.rotationDegrees(-state.getValue(TurretFactoryBlock.FACING).toYRot()));
            matrices.translate(-1.5, -1.5, -1.5);
            ResourceItemMeshes.render(item(), matrices, consumers, light, overlay, pose(be.animationSeconds(partial)), -1);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * The origin block can be off screen while other parts are still visible, so the renderer must
     * not be skipped for that reason.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(TurretFactoryBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
