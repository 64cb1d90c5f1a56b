/*
 * Renders the rail emitter block: its item mesh turned to the block's facing, then, outside shadow
 * passes, build hints and glowing beams to linked emitters. When the local player holds the
 * emitter or lift platform, or has a configurator in the main hand, it outlines the feed port and
 * links it to the block centre. If the rail to the partner is valid and no platform controller
 * exists here, it also boxes where the platform will sit. Each valid link becomes a camera-facing
 * pulsing ribbon with a thin bright core, both built by ribbon.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.neoforge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.item.PortalConfiguratorItem;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.neoforge.mover.RailNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class RailEmitterRenderer extends ExtractedBlockRenderer<RailEmitterBlockEntity> {
    private static final Identifier BEAM = GameVersion.id("justify_portal_gun",
            "textures/misc/light_rail.png");

    public RailEmitterRenderer(BlockEntityRendererProvider.Context ignored) {}

    /**
     * The item model path is chosen inside the lambda, adding the "_realistic" suffix when
     * MoverRenderer.realistic reports true for the lift kind; the tint lambda always returns plain
     * white.
     */
    public static void register() {
        ResourceItemMeshes.register(ModPortals.RAIL_EMITTER.asItem(), stack -> GameVersion.id("justify_portal_gun",
                "models/item/light_rail_emitter" + (MoverRenderer.realistic(MoverKind.LIFT) ? "_realistic" : "")
                        + ".json"),
                stack -> 0xFFFFFF);
    }

    @Override
    public void renderGeometry(RailEmitterBlockEntity be, float tickDelta, PoseStack matrices,
                                  ModelDrawSource consumers, int light, int overlay) {
        // Yaw about the vertical axis in radians; SOUTH and any other facing fall to 0, leaving
        // the mesh unrotated.
        float yaw = switch (be.facing()) {
            case NORTH -> (float) Math.PI;
            case EAST -> (float) Math.PI * 0.5f;
            case WEST -> -(float) Math.PI * 0.5f;
            default -> 0f;
        };
        matrices.pushPose();
        try {
            // Translating to the block centre, rotating, then translating back makes the mesh turn
            // about the column through (0.5, 0.5) rather than about the block corner.
            matrices.translate(0.5, 0, 0.5);
            matrices.mulPose(new Quaternionf().rotationY(yaw));
            matrices.translate(-0.5, 0, -0.5);
            ResourceItemMeshes.render(new ItemStack(ModPortals.RAIL_EMITTER),
                    matrices, consumers, light, overlay, null, -1);
        } finally {
            matrices.popPose();
        }

        if (IrisCompatibility.isRenderingShadowPass()) return;
        LocalPlayer local = Minecraft.getInstance().player;
        boolean authoring = local != null && (
                local.isHolding(ModPortals.RAIL_EMITTER.asItem())
                        || local.isHolding(ModPortals.LIFT_PLATFORM.asItem())
                        || local.getMainHandItem().getItem() instanceof PortalConfiguratorItem);
        if (authoring) {
            // Example: facing EAST gives feed (1, 0, 0), so port = (0.5, 0.25, 0.5) + (1.25, 0, 0)
            // = (1.75, 0.25, 0.5), outlined by a box 0.14 on each side.
            Vec3 feed = Vec3.atLowerCornerOf(be.facing().getUnitVec3i());
            Vec3 port = new Vec3(0.5, 0.25, 0.5).add(feed.scale(1.25));
            VanillaGeometry.lineBox(matrices, consumers.getBuffer(RenderTypes.lines()), new AABB(
                            port.add(-0.07, -0.07, -0.07), port.add(0.07, 0.07, 0.07)),
                    0.25f, 0.85f, 1f, 1f);
            // An up vector as the side makes this strip stand vertically, 0.036 wide, from the
            // block centre to the port.
            ribbon(consumers, matrices, new Vec3(0.5, 0.25, 0.5), port, new Vec3(0, 1, 0), 0.018, 210, overlay);
            // The preview appears only while the rail to the partner is valid and no controller is
            // found at this position.
            if (RailNetwork.valid(be.getLevel(), be.getBlockPos(), be.partner())
                    && MovingPlatforms.controller(be.getLevel(), be.getBlockPos()) == null) {
                // A routed emitter places the platform one block above; otherwise it sits two
                // blocks out along the feed direction, drawn as a 2 by 2 slab about 0.15 thick.
                Vec3 platform = be.routed() ? new Vec3(0.5, 1.25, 0.5)
                        : new Vec3(0.5, 0.25, 0.5).add(feed.scale(2.0));
                VanillaGeometry.lineBox(matrices, consumers.getBuffer(RenderTypes.lines()), new AABB(
                                platform.add(-1, -0.072, -1), platform.add(1, 0.08, 1)),
                        0.30f, 0.95f, 1f, 0.80f);
            }
        }

        for (BlockPos linked : be.links()) {
            // Comparing packed positions means a link listed by both ends is drawn once, from the
            // end with the smaller packed value.
            if (be.getBlockPos().asLong() > linked.asLong()) continue;
            // Validity is tested in both directions, so a rail counts whichever end is its source.
            if (!RailNetwork.valid(be.getLevel(), be.getBlockPos(), linked)
                    && !RailNetwork.valid(be.getLevel(), linked, be.getBlockPos())) {
                continue;
            }
            Vec3 from = new Vec3(0.5, 0.25, 0.5);
            // The target is the linked block's centre at the same 0.25 height, expressed relative
            // to this block's origin.
            Vec3 to = Vec3.atLowerCornerOf(linked.subtract(be.getBlockPos())).add(0.5, 0.25, 0.5);
            Vec3 along = to.subtract(from).normalize();
            Vec3 view = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(be.beamOrigin());
            // Crossing the beam direction with the camera direction gives a side vector that turns
            // the ribbon to face the viewer.
            Vec3 side = along.cross(view).normalize();
            // A unit vector has squared length 1, so below 0.5 means the cross product collapsed
            // because the camera looks along the beam; the up vector is used instead.
            if (side.lengthSqr() < 0.5) side = new Vec3(0, 1, 0);
            // Pulse swings between 0.80 and 1.00 with a period of about 45 ticks (2π / 0.14), so
            // the outer alpha runs from 124 to 155.
            float pulse = (float) (0.90 + 0.10 * Math.sin((be.getLevel().getGameTime() + (double) tickDelta) * 0.14));
            ribbon(consumers, matrices, from, to, side, 0.045, Math.round(155.0f * pulse), overlay);
            // Thin near-opaque core drawn over the wider faint glow.
            ribbon(consumers, matrices, from, to, side, 0.011, 230, overlay);
        }
    }

    /**
     * Builds one quad whose corners sit width to either side of each end, so the ribbon is 2 ×
     * width across; u spans the width and v the length. Colour is white with alpha in the top
     * byte, so alpha must stay within 0 to 255, and light is fixed at 0xF000F0, full brightness
     * regardless of block light.
     */
    private static void ribbon(ModelDrawSource provider, PoseStack matrices, Vec3 from, Vec3 to,
                               Vec3 side, double width, int alpha, int overlay) {
        VertexConsumer consumer = provider.getBuffer(SurfaceDecalLayers.light(BEAM));
        // The normal is perpendicular to both the side vector and the beam, so it faces out of the
        // ribbon plane.
        Vec3 normal = side.cross(to.subtract(from)).normalize();
        Vec3[] corners = {
                from.add(side.scale(width)),
                from.subtract(side.scale(width)),
                to.subtract(side.scale(width)),
                to.add(side.scale(width))
        };
        float[] u = {0, 1, 1, 0};
        float[] v = {0, 0, 1, 1};
        for (int i = 0; i < 4; ++i) {
            Vec3 corner = corners[i];
            RenderVersion.entityVertex(consumer, matrices.last().pose(), (float) corner.x, (float) corner.y, (float) corner.z,
                    (alpha << 24) | 0xFFFFFF, u[i], v[i], overlay, 0xF000F0, (float) normal.x, (float) normal.y,
                    (float) normal.z);
        }
    }

    /**
     * Reports true so the emitter is still drawn when the block itself is off screen, keeping long
     * beams visible.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Beams may reach up to 192 blocks away.
     */
    public int getViewDistance() {
        return 192;
    }

    /**
     * Uses the block entity's own bounds, which must cover the beams for culling to keep them.
     */
    @Override
    public AABB getRenderBoundingBox(RailEmitterBlockEntity blockEntity) {
        return blockEntity.getRenderBoundingBox();
    }
}
