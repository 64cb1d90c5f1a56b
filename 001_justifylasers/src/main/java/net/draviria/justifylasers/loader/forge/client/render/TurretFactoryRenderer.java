/*
 * Draws the multi-block turret factory from a resource-loaded item mesh, both in the world and as
 * an inventory item. register() binds the factory item to its model file. The world render() draws
 * only from the block whose PART is 0 and culls against the level renderer's frustum. Its mesh is
 * posed from the model's "loop" clip. pose() rounds animation time to 60 frames per second and
 * keeps poses in one static, access-ordered map that every factory shares. That map is emptied
 * whenever the rig object returned for the model changes.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;

import net.draviria.justifylasers.loader.forge.block.TurretFactoryBlock;
import net.draviria.justifylasers.loader.forge.block.entity.TurretFactoryBlockEntity;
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

/** Renders the factory itself. */
public final class TurretFactoryRenderer implements BlockEntityRenderer<TurretFactoryBlockEntity> {
    public static final ResourceLocation MODEL = GameVersion.id("justify_portal_gun", "models/machinery/turret_factory.json");

    /** The factory loops at 60 fps; remember only recent frames per model identity. */
    private static final LinkedHashMap<Long, ItemMeshRig.Pose> POSES = new LinkedHashMap<>(96, .75f, true);
    /**
     * The rig the cached POSES were sampled from; pose() compares it by identity, so a new rig
     * instance throws away every stale pose.
     */
    private static ItemMeshRig lastRig;
    /**
     * Built lazily by item() and reused for every factory, since all of them draw the same mesh.
     */
    private static ItemStack item;

    /**
     * The context is not kept; the renderer holds no per-instance state.
     */
    public TurretFactoryRenderer(final BlockEntityRendererProvider.Context ignored) {}

    public static void register() {
        // Every stack maps to the same model and the same white tint; both lambdas ignore their
        // argument.
        ResourceItemMeshes.register(ModPortals.TURRET_FACTORY.asItem(), (ItemStack ignored) -> MODEL, ignored -> 0xffffff);
    }

    private static ItemStack item() {
        if (item == null) { item = new ItemStack(ModPortals.TURRET_FACTORY); }
        return item;
    }

    /**
     * Turns animation time into a cached pose of the "loop" clip, keyed by frame number within the
     * loop.
     */
    private static ItemMeshRig.Pose pose(final double seconds) {
        final ItemMeshRig rig = ResourceItemMeshes.rig(MODEL);
        if (rig != lastRig) { POSES.clear(); lastRig = rig; }
        final double duration = ResourceItemMeshes.clipDuration(MODEL, "loop");
        // The remainder is taken before scaling to frames: seconds 12.5 with a 10 s clip gives 2.5
        // s, then frame 150. A clip duration of zero or less pins the factory to frame 0.
        final long frame = duration > 0 ? Math.round(seconds % duration * 60) : 0;
        ItemMeshRig.Pose result = POSES.get(frame);
        if (result == null) {
            // The clip is sampled at the rounded frame time, not the raw seconds, so every call
            // that lands on one frame gets the same pose.
            result = ResourceItemMeshes.clipPose(MODEL, "loop", frame / 60d);
            POSES.put(frame, result);
            // With access order, the first key is the least recently used frame, so removing it
            // caps the cache at 96 poses.
            if (POSES.size() > 96) { POSES.remove(POSES.keySet().iterator().next()); }
        }
        return result;
    }

    /** Draws the factory item scaled to a third, centered in the item cell. */
    public static void renderItem(final ItemStack stack, final PoseStack stackMatrix, final MultiBufferSource buffers, final int light, final int overlay) {
        stackMatrix.pushPose();
        try {
            // Move to the cell center, shrink to a third, then step back 1.5 model units (half a
            // cell after scaling), so the model point (1.5, 1.5, 1.5) lands on the cell center;
            // pose(0) gives the first loop frame.
            stackMatrix.translate(.5d, .5d, .5d);
            stackMatrix.scale(1f / 3f, 1f / 3f, 1f / 3f);
            stackMatrix.translate(-1.5d, -1.5d, -1.5d);
            ResourceItemMeshes.render(stack, stackMatrix, buffers, light, overlay, pose(0), 0xffffffff);
        } finally { stackMatrix.popPose(); }
    }

    @Override
    public void render(final TurretFactoryBlockEntity factory, final float partialTicks, final PoseStack matrix, final MultiBufferSource buffers, final int light, final int overlay) {
        // A removed factory or one with no level draws nothing.
        if (factory.isRemoved() || factory.getLevel() == null) { return; }
        final BlockState state = factory.getLevel().getBlockState(factory.getBlockPos());
        // Only the PART 0 block draws, so the multi-block model appears once and not once per
        // block.
        if (!(state.getBlock() instanceof TurretFactoryBlock) || state.getValue(TurretFactoryBlock.PART) != 0) { return; }
        final AABB bounds = factory.getRenderBoundingBox();
        final Frustum frustum = ((MirrorFrustumAccess) Minecraft.getInstance().levelRenderer).justifylasers$frustum();
        // The frustum test is skipped while a shadow pass is rendering, and also when the accessor
        // yields no frustum.
        if (!IrisCompatibility.isRenderingShadowPass() && frustum != null && !frustum.isVisible(bounds)) { return; }
        matrix.pushPose();
        try {
            // The pivot is placed 1.5 blocks in from the bounds' minimum corner on X and Z and 1.5
            // up. The model then turns about that pivot by the negated facing angle, and the later
            // -1.5 shift puts the model's origin back at the corner.
            matrix.translate(bounds.minX - factory.getBlockPos().getX() + 1.5d, 1.5d, bounds.minZ - factory.getBlockPos().getZ() + 1.5d);
            matrix.mulPose(Axis.YP.rotationDegrees(-state.getValue(TurretFactoryBlock.FACING).toYRot()));
            matrix.translate(-1.5d, -1.5d, -1.5d);
            // Uses the factory's own animation clock, advanced by the partial tick.
            ResourceItemMeshes.render(item(), matrix, buffers, light, overlay, pose(factory.animationSeconds(partialTicks)), 0xffffffff);
        } finally { matrix.popPose(); }
    }

    /** Always drawn; render() does its own frustum check. */
    @Override public boolean shouldRenderOffScreen(final TurretFactoryBlockEntity factory) { return true; }

    /**
     * Caps drawing distance at 64 blocks.
     */
    public int getViewDistance() { return 64; }

    /**
     * Hands back the block entity's own box, the same box render() tests against the frustum.
     */
    public AABB getRenderBoundingBox(final TurretFactoryBlockEntity factory) {
        return factory.getRenderBoundingBox();
    }
}
