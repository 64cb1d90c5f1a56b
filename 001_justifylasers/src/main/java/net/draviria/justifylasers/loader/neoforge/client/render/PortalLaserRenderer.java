/*
 * Draws portal laser emitters, receivers and relays from resource item meshes, both as items and
 * as block entities turned to their FACING. register binds each device item and the reflection
 * cube to a model file. renderGeometry draws the opaque pass, queues translucent materials to
 * OpticalMeshRenderer, adds a lit indicator ring on receivers, and then renders the glowing cube
 * core behind the block centre.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.block.LaserEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.block.LaserReceiverBlock;
import net.draviria.justifylasers.loader.neoforge.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.loader.neoforge.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Portal emitter and receiver/relay models, rotated to the block's facing. */
public final class PortalLaserRenderer<T extends BlockEntity> extends ExtractedBlockRenderer<T> {

    public PortalLaserRenderer(BlockEntityRendererProvider.Context ignored) {}

    /**
     * renderItem relies on this holding, since it casts the item and the block without checking.
     */
    public static boolean isDevice(ItemStack stack) {
        return stack.getItem() instanceof BlockItem item
                && (item.getBlock() instanceof PortalLaserEmitterBlock || item.getBlock() instanceof PortalLaserReceiverBlock);
    }

    public static void renderItem(ItemStack stack, PoseStack matrices,
            ModelDrawSource consumers, int light, int overlay) {
        Block block = ((BlockItem) stack.getItem()).getBlock();
        // Per-model depth: emitter .8255, relay .7053, other receivers .8823. Translating z by .5
        // - depth moves that depth onto the centre plane; for an emitter the shift is -.3255.
        double depth = block instanceof PortalLaserEmitterBlock ? 0.8255 : ((PortalLaserReceiverBlock) block).relay ? 0.7053 : 0.8823;
        matrices.pushPose();
        try {
            matrices.translate(0, 0, .5 - depth);
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, null, -1);
        } finally { matrices.popPose(); }
    }

    public static void register() {
        for (PortalLaserEmitterBlock b : ModPortals.PORTAL_LASER_EMITTERS)
            ResourceItemMeshes.register(b.asItem(), (Function<ItemStack, Identifier>) s -> GameVersion.id("justify_portal_gun", "models/item/" + b.model + ".json"), s -> 0xffffff);
        for (PortalLaserReceiverBlock b : ModPortals.PORTAL_LASER_RECEIVERS)
            ResourceItemMeshes.register(b.asItem(), (Function<ItemStack, Identifier>) s -> GameVersion.id("justify_portal_gun", "models/item/" + b.model + ".json"), s -> 0xffffff);
        ResourceItemMeshes.register(ModPortals.REFLECTION_CUBE_ITEM,
                (Function<ItemStack, Identifier>) s -> GameVersion.id("justify_portal_gun", "models/item/reflection_cube.json"),
                s -> 0xffffff);
    }

    @Override
    public void renderGeometry(T be, float partialTick, PoseStack matrices,
            ModelDrawSource consumers, int light, int overlay) {
        BlockState state = be.getBlockState();
        Direction face = state.getValue(LaserEmitterBlock.FACING);
        ItemStack stack = new ItemStack(state.getBlock());
        // Starts from the item model's default pose. A relay backed by a LaserReceiverBlockEntity
        // also gets its rotor hinge turned about Z by rotor(partialTick) degrees, converted to
        // radians.
        ItemMeshRig.Pose runtime = ResourceItemMeshes.pose(stack, 0f, 0f);
        if (state.getBlock() instanceof PortalLaserReceiverBlock r && r.relay
                && be instanceof LaserReceiverBlockEntity rotating)
            runtime = ResourceItemMeshes.rig(GameVersion.id("justify_portal_gun", "models/item/laserrelay.json"))
                    .turn(runtime, "rotor", new Vector3f(0, 0, 1),
                            (float) Math.toRadians(rotating.rotor(partialTick)));
        matrices.pushPose();
        try {
            // Rotates about the block centre. NORTH falls to the default case and keeps the
            // model's own orientation.
            matrices.translate(.5, .5, .5);
            switch (face) {
                case SOUTH -> matrices.mulPose(Axis.YP.rotationDegrees(180));
                case EAST -> matrices.mulPose(Axis.YP.rotationDegrees(-90));
                case WEST -> matrices.mulPose(Axis.YP.rotationDegrees(90));
                case UP -> matrices.mulPose(Axis.XP.rotationDegrees(90));
                case DOWN -> matrices.mulPose(Axis.XP.rotationDegrees(-90));
                default -> {}
            }
            matrices.translate(-.5, -.5, -.5);
            // Opaque materials are drawn now, and translucent ones are queued with the current
            // rotated matrices.
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay,
                    runtime, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(stack))
                OpticalMeshRenderer.queue(stack, matrices, light, overlay, runtime);
            // Drawn before popPose so that the ring lies in the rotated model frame.
            if (state.getBlock() instanceof PortalLaserReceiverBlock receiver
                    && state.getValue(LaserReceiverBlock.LIT))
                indicator(receiver.relay, state.getValue(LaserReceiverBlock.COLOR).rgb(), matrices, consumers);
        } finally { matrices.popPose(); }
        if (state.getBlock() instanceof PortalLaserReceiverBlock receiver
                && state.getValue(LaserReceiverBlock.LIT) && be.getLevel() != null) {
            // The core sits (depth - .5) blocks behind the centre, against the facing: .12 for
            // relays and .29 for receivers. The position is in world coordinates because the pose
            // has been popped.
            double depth = receiver.relay ? 0.62 : 0.79;
            Vec3 origin = Vec3.atCenterOf(be.getBlockPos())
                    .add(Vec3.atLowerCornerOf(face.getUnitVec3i())
                            .scale(0.5 - depth));
            float rotation = receiver.relay
                    ? (be.getLevel().getGameTime() % 24000L) + partialTick : 0f;
            CubeCoreRenderer.render(be.getBlockPos(), origin,
                    Vec3.atLowerCornerOf(be.getBlockPos()),
                    state.getValue(LaserReceiverBlock.COLOR).rgb(), true, rotation,
                    receiver.relay ? 0.6f : 0.62f, matrices, consumers);
        }
    }

    /** Draws the lit lens rim in the receiver's front plane. */
    private static void indicator(boolean relay, int rgb, PoseStack matrices,
            ModelDrawSource consumers) {
        // Nothing is drawn into the shadow pass.
        if (IrisCompatibility.isRenderingShadowPass()) return;
        // With a shader pack the emission layer is used, otherwise a solid white texture tinted by
        // the vertex colour.
        var type = IrisCompatibility.isShaderPackInUse()
                ? LaserRenderLayers.SHADER_EMISSION
                : RenderTypes.entitySolid(
                        GameVersion.id("justify_api", "textures/white.png"));
        VertexConsumer out = consumers.getBuffer(type);
        var entry = matrices.last();
        // The rim is .009 wide: relays run from radius .150 to .159 at z .409, and receivers from
        // .208 to .217 at z .808.
        double outer = relay ? 0.159 : 0.217, inner = outer - 0.009;
        double plane = relay ? 0.409 : 0.808;
        // 64 quads of PI/32 radians each close the full circle around (.5, .5).
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI / 32, b = (i + 1) * Math.PI / 32;
            for (double[] p : new double[][] {{inner, a}, {inner, b}, {outer, b}, {outer, a}}) {
                float x = (float) (.5 + Math.cos(p[1]) * p[0]);
                float y = (float) (.5 + Math.sin(p[1]) * p[0]);
                // Uses full-bright light 15728880 and a -Z normal, and the UV stays fixed at the
                // texture centre.
                RenderVersion.endVertex(RenderVersion.normal(out.addVertex(entry.pose(), x, y, (float) plane)
                        .setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, 255)
                        .setUv(.5f, .5f)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(15728880), entry.normal(), 0f, 0f, -1f));
            }
        }
    }
}
