/*
 * Renders portal laser emitters and receivers as block entities, plus the item models of these
 * devices and of the reflection cube. renderGeometry builds an item stack of the block, rotates it
 * about the block centre to face its FACING direction, and draws the opaque materials directly.
 * Translucent materials go to OpticalMeshRenderer. On relays, the rotor joint is turned by the
 * block entity's rotor angle. A lit receiver also gets a coloured ring and a cube core, drawn with
 * its COLOR value. register must run before these models can be drawn.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.LaserEmitterBlock;
import net.draviria.justifylasers.block.LaserReceiverBlock;
import net.draviria.justifylasers.block.PortalLaserEmitterBlock;
import net.draviria.justifylasers.block.PortalLaserReceiverBlock;
import net.draviria.justifylasers.block.entity.LaserReceiverBlockEntity;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PortalLaserRenderer<T extends BlockEntity> extends ExtractedBlockRenderer<T> {
    public PortalLaserRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Decides which stacks renderItem can take: only block items whose block is a portal laser
     * emitter or receiver.
     */
    public static boolean isDevice(ItemStack stack) {
        return stack.getItem() instanceof BlockItem item
                && (item.getBlock() instanceof PortalLaserEmitterBlock
                || item.getBlock() instanceof PortalLaserReceiverBlock);
    }

    public static void renderItem(ItemStack stack, PoseStack m, ModelDrawSource consumers, int light, int overlay) {
        // The stack must pass isDevice, since the block is cast to a receiver whenever it is not
        // an emitter.
        Block block = ((BlockItem) stack.getItem()).getBlock();
        // Shifting by 0.5 minus the depth moves the model along z. An emitter shifts by -0.3255, a
        // relay by -0.2053 and other receivers by -0.3823.
        double depth = block instanceof PortalLaserEmitterBlock ? .8255
                : ((PortalLaserReceiverBlock) block).relay ? .7053 : .8823;
        m.pushPose();
        try {
            m.translate(0, 0, .5 - depth);
            ResourceItemMeshes.render(stack, m, consumers, light, overlay, (ItemMeshRig.Pose) null, -1);
        } finally {
            m.popPose();
        }
    }

    /**
     * Maps every emitter item, every receiver item and the reflection cube item to their item
     * model JSON, each with a fixed white colour.
     */
    public static void register() {
        for (var block : ModPortals.PORTAL_LASER_EMITTERS)
            ResourceItemMeshes.register(block.asItem(),
                    s -> GameVersion.id("justify_portal_gun", "models/item/" + block.model + ".json"),
                    s -> 0xffffff);
        for (var block : ModPortals.PORTAL_LASER_RECEIVERS)
            ResourceItemMeshes.register(block.asItem(),
                    s -> GameVersion.id("justify_portal_gun", "models/item/" + block.model + ".json"),
                    s -> 0xffffff);
        ResourceItemMeshes.register(ModPortals.REFLECTION_CUBE_ITEM,
                s -> GameVersion.id("justify_portal_gun", "models/item/reflection_cube.json"),
                s -> 0xffffff);
    }

    @Override
    public void renderGeometry(T entity, float tickProgress, PoseStack m,
                               ModelDrawSource consumers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        Direction facing = state.getValue(LaserEmitterBlock.FACING);
        ItemStack frame = new ItemStack(state.getBlock());
        // Default pose for the block's stack, which the relay branch below replaces with a rotor
        // turn in degrees about Z.
        ItemMeshRig.Pose pose = ResourceItemMeshes.pose(frame, 0, 0);
        if (state.getBlock() instanceof PortalLaserReceiverBlock relay && relay.relay
                && entity instanceof LaserReceiverBlockEntity target)
            pose = ResourceItemMeshes.rig(GameVersion.id("justify_portal_gun", "models/item/laserrelay.json"))
                    .turn(pose, "rotor", new Vector3f(0, 0, 1), (float) Math.toRadians(target.rotor(tickProgress)));

        m.pushPose();
        try {
            m.translate(.5, .5, .5);
            // NORTH falls to the default case and gets no rotation. The translations around the
            // switch make the other rotations pivot on the block centre.
            switch (facing) {
                case SOUTH -> m.mulPose(Axis.YP.rotationDegrees(180));
                case EAST -> m.mulPose(Axis.YP.rotationDegrees(-90));
                case WEST -> m.mulPose(Axis.YP.rotationDegrees(90));
                case UP -> m.mulPose(Axis.XP.rotationDegrees(90));
                case DOWN -> m.mulPose(Axis.XP.rotationDegrees(-90));
                default -> {}
            }
            m.translate(-.5, -.5, -.5);
            ResourceItemMeshes.render(frame, m, consumers, light, overlay, pose, -1,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(frame))
                OpticalMeshRenderer.queue(frame, m, light, overlay, pose);
            if (state.getBlock() instanceof PortalLaserReceiverBlock relay &&
                    state.getValue(LaserReceiverBlock.LIT))
                indicator(relay.relay, state.getValue(LaserReceiverBlock.COLOR).rgb(), m, consumers);
        } finally {
            m.popPose();
        }
        if (state.getBlock() instanceof PortalLaserReceiverBlock relay &&
                state.getValue(LaserReceiverBlock.LIT) && entity.getLevel() != null) {
            // The core centre sits at the block centre plus the facing vector times 0.5 minus the
            // depth. A relay's core is 0.12 blocks against its facing, and other receivers' cores
            // are 0.29 blocks against it.
            double depth = relay.relay ? .62 : .79;
            Vec3 center = Vec3.atCenterOf(entity.getBlockPos())
                    .add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(.5 - depth));
            // Relays spin with game time, taken modulo 24000 to keep the value bounded before it
            // becomes a float. Other receivers get no spin.
            float spin = relay.relay ? entity.getLevel().getGameTime() % 24000 + tickProgress : 0;
            CubeCoreRenderer.render(entity.getBlockPos(), center, Vec3.atLowerCornerOf(entity.getBlockPos()),
                    state.getValue(LaserReceiverBlock.COLOR).rgb(), true, spin, relay.relay ? .6F : .62F, m, consumers);
        }
    }

    /**
     * Draws a flat ring of 64 quads around (0.5, 0.5) at the depth z, 0.009 blocks wide, at full
     * brightness with a normal of (0, 0, -1). It is skipped in the shadow pass. A shader pack
     * switches it to the emission layer. The single fixed UV reads one point of the white texture.
     */
    private static void indicator(boolean relay, int rgb, PoseStack matrices, ModelDrawSource consumers) {
        if (IrisCompatibility.isRenderingShadowPass()) return;
        var layer = IrisCompatibility.isShaderPackInUse() ? LaserRenderLayers.SHADER_EMISSION
                : RenderTypes.entitySolid(GameVersion.id("justify_api", "textures/white.png"));
        var out = consumers.getBuffer(layer);
        var entry = matrices.last();
        double outer = relay ? .159 : .217, inner = outer - .009, z = relay ? .409 : .808;
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI / 32, b = (i + 1) * Math.PI / 32;
            for (var point : new double[][]{{inner, a}, {inner, b}, {outer, b}, {outer, a}}) {
                float x = (float) (.5 + Math.cos(point[1]) * point[0]);
                float y = (float) (.5 + Math.sin(point[1]) * point[0]);
                RenderVersion.endVertex(RenderVersion.normal(out.addVertex(entry.pose(), x, y, (float) z)
                        .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).setUv(.5F, .5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0), entry.normal(), 0, 0, -1));
            }
        }
    }
}
