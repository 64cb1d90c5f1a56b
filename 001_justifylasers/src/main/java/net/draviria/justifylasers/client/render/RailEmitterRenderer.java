/*
 * Draws the rail emitter block: its item mesh is turned to face the emitter's direction, and a
 * beam is drawn toward each valid linked partner. While the local player holds an emitter or lift
 * platform, or has a configurator in the main hand, it also draws a guide. The guide is a tip
 * marker, a short ribbon and, when a platform could be placed, a box showing the platform's
 * footprint. register() sets which item model file the mesh uses. ribbon() builds every beam as
 * one textured quad turned toward the camera.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.item.PortalConfiguratorItem;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.mover.MovingPlatforms;
import net.draviria.justifylasers.mover.RailNetwork;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class RailEmitterRenderer extends ExtractedBlockRenderer<RailEmitterBlockEntity> {
    private static final Identifier BEAM = GameVersion.id("justify_portal_gun", "textures/misc/light_rail.png");

    public RailEmitterRenderer(BlockEntityRendererProvider.Context unused) {}

    public static void register() {
        // The path is worked out inside the lambda each time it runs, so the "_realistic" mesh is
        // picked according to the current setting for lift movers; the tint is always plain white.
        ResourceItemMeshes.register(ModPortals.RAIL_EMITTER.asItem(), (Function<ItemStack, Identifier>) stack -> GameVersion.id("justify_portal_gun",
                "models/item/light_rail_emitter" + (MoverRenderer.realistic(MoverKind.LIFT) ? "_realistic" : "") + ".json"),
                stack -> 0xFFFFFF);
    }

    @Override
    public void renderGeometry(RailEmitterBlockEntity emitter, float delta, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        // Yaw per facing: NORTH is π, EAST is π/2 and WEST is −π/2; SOUTH, UP and DOWN all fall to
        // 0, so the model's unrotated front faces south.
        float yaw = switch (emitter.facing()) {
            case NORTH -> Mth.PI;
            case EAST -> Mth.HALF_PI;
            case WEST -> -Mth.HALF_PI;
            default -> 0f;
        };
        matrices.pushPose();
        try {
            // Moving to the block centre, rotating and moving back turns the mesh about the
            // block's vertical centre line instead of its corner.
            matrices.translate(0.5, 0, 0.5);
            matrices.mulPose(new Quaternionf().rotationY(yaw));
            matrices.translate(-0.5, 0, -0.5);
            ResourceItemMeshes.render(new ItemStack(ModPortals.RAIL_EMITTER), matrices, consumers, light, overlay, null, -1);
        } finally {
            // Popping in finally keeps the pose stack balanced even if the mesh render throws.
            matrices.popPose();
        }
        // In the shader shadow pass only the mesh is drawn, so guides and beams cast no shadows.
        if (IrisCompatibility.isRenderingShadowPass()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        boolean authoring = player != null
                && (player.isHolding(ModPortals.RAIL_EMITTER.asItem())
                || player.isHolding(ModPortals.LIFT_PLATFORM.asItem())
                || player.getMainHandItem().getItem() instanceof PortalConfiguratorItem);
        if (authoring) {
            Vec3 forward = Vec3.atLowerCornerOf(emitter.facing().getUnitVec3i());
            // The tip sits 1.25 blocks ahead of the emitter centre at height 0.25; facing east,
            // for example, gives (1.75, 0.25, 0.5), marked by a box 0.14 wide.
            Vec3 tip = new Vec3(0.5, 0.25, 0.5).add(forward.scale(1.25));
            VanillaGeometry.lineBox(matrices, consumers.getBuffer(RenderTypes.lines()),
                    new AABB(tip.add(-0.07, -0.07, -0.07), tip.add(0.07, 0.07, 0.07)),
                    0.25f, 0.85f, 1f, 1f);
            ribbon(consumers, matrices, new Vec3(0.5, 0.25, 0.5), tip, new Vec3(0, 1, 0),
                    0.018, 210, overlay);
            // The footprint preview needs a valid link to partner() and no existing controller at
            // this emitter. Routed emitters centre the 2×2 box one block above; others centre it
            // two blocks ahead.
            if (RailNetwork.valid(emitter.getLevel(), emitter.getBlockPos(), emitter.partner())
                    && MovingPlatforms.controller(emitter.getLevel(), emitter.getBlockPos()) == null) {
                Vec3 center = emitter.routed() ? new Vec3(0.5, 1.25, 0.5)
                        : new Vec3(0.5, 0.25, 0.5).add(forward.scale(2));
                VanillaGeometry.lineBox(matrices, consumers.getBuffer(RenderTypes.lines()),
                        new AABB(center.add(-1, -0.072, -1), center.add(1, 0.08, 1)), 0.30f, 0.95f, 1f, 0.80f);
            }
        }
        for (BlockPos partner : emitter.links()) {
            // A link is stored at both ends, so only the end whose packed position is lower draws
            // it, and each beam is drawn once.
            if (emitter.getBlockPos().asLong() > partner.asLong()) continue;
            // The link counts as valid if it checks out in either direction.
            if (!RailNetwork.valid(emitter.getLevel(), emitter.getBlockPos(), partner)
                    && !RailNetwork.valid(emitter.getLevel(), partner, emitter.getBlockPos())) continue;
            Vec3 start = new Vec3(0.5, 0.25, 0.5);
            // The end point is relative to this block, because the pose stack is already at the
            // block origin.
            Vec3 end = Vec3.atLowerCornerOf(partner.subtract(emitter.getBlockPos())).add(0.5, 0.25, 0.5);
            Vec3 axis = end.subtract(start).normalize();
            Vec3 toCamera = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(emitter.beamOrigin());
            // Crossing the beam axis with the direction to the camera gives a width direction that
            // keeps the flat ribbon facing the viewer.
            Vec3 normal = axis.cross(toCamera).normalize();
            // A normalised vector has length 1, so a squared length under 0.5 means the cross
            // product broke down, as when the beam points straight at the camera; world up is used
            // then.
            if (normal.lengthSqr() < 0.5) normal = new Vec3(0, 1, 0);
            // pulse swings between 0.80 and 1.00 with a period of about 45 ticks (2π/0.14). The
            // outer ribbon's alpha then runs from about 124 to 155, while the thin core keeps
            // alpha 230.
            float pulse = (float) (0.90 + 0.10 * Math.sin((emitter.getLevel().getGameTime() + (double) delta) * 0.14));
            ribbon(consumers, matrices, start, end, normal, 0.045, Math.round(155 * pulse), overlay);
            ribbon(consumers, matrices, start, end, normal, 0.011, 230, overlay);
        }
    }

    /**
     * The quad's corners lie ±width along normal at a and b, so the full width is 2×width. u is 0
     * on the +normal side, and v runs from 0 at a to 1 at b. Colour is white with alpha in the top
     * byte, and 0xF000F0 gives full brightness.
     */
    private static void ribbon(ModelDrawSource consumers, PoseStack matrices, Vec3 a, Vec3 b,
                               Vec3 normal, double width, int alpha, int overlay) {
        VertexConsumer vertices = consumers.getBuffer(SurfaceDecalLayers.light(BEAM));
        Vec3 facing = normal.cross(b.subtract(a)).normalize();
        Vec3[] corners = {a.add(normal.scale(width)), a.subtract(normal.scale(width)),
                b.subtract(normal.scale(width)), b.add(normal.scale(width))};
        for (int i = 0; i < 4; i++) {
            Vec3 p = corners[i];
            RenderVersion.entityVertex(vertices, matrices.last().pose(),
                    (float) p.x, (float) p.y, (float) p.z, (alpha << 24) | 0xFFFFFF,
                    i == 0 || i == 3 ? 0 : 1, i < 2 ? 0 : 1, overlay, 0xF000F0,
                    (float) facing.x, (float) facing.y, (float) facing.z);
        }
    }

    /**
     * The renderer stays active with the block off screen, up to 192 blocks away, and uses the
     * block entity's own bounds, so long beams to far partners still draw.
     */
    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 192; }
    public AABB getRenderBoundingBox(RailEmitterBlockEntity emitter) { return emitter.getRenderBoundingBox(); }
}
