/*
 * Draws the rail emitter block: its item mesh turned toward the block's facing, then, outside
 * shadow passes, authoring guides and link beams. Guides show only while the local player holds
 * the emitter or lift platform, or has a configurator in the main hand. They are a small box at
 * the beam start, a ribbon leading to it, and a deck box when the partner link is valid and no
 * controller exists yet. Each valid link is drawn as a pulsing outer ribbon plus a thin core.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.item.PortalConfiguratorItem;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.mover.MovingPlatforms;
import net.draviria.justifylasers.loader.forge.mover.RailNetwork;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Draws the rail emitter, its placement guides while authoring, and the beams along its valid links. */
public final class RailEmitterRenderer implements BlockEntityRenderer<RailEmitterBlockEntity> {
    private static final ResourceLocation BEAM = GameVersion.id("justify_portal_gun", "textures/misc/light_rail.png");

    public RailEmitterRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * The model choice follows MoverRenderer's realistic setting for lifts and is evaluated per
     * stack.
     */
    public static void register() {
        ResourceItemMeshes.register(ModPortals.RAIL_EMITTER.asItem(),
                (Function<ItemStack, ResourceLocation>) stack -> GameVersion.id("justify_portal_gun", "models/item/light_rail_emitter"
                        + (MoverRenderer.realistic(MoverKind.LIFT) ? "_realistic" : "") + ".json"),
                stack -> 0xFFFFFF);
    }

    @Override
    public void render(RailEmitterBlockEntity be, float delta, PoseStack m, MultiBufferSource consumers,
            int light, int overlay) {
        // SOUTH is the unrotated model direction. UP, DOWN and any other value fall back to 0.
        float yaw = switch (be.facing()) {
            case EAST -> (float) (Math.PI / 2);
            case SOUTH -> 0;
            case WEST -> (float) (-Math.PI / 2);
            case NORTH -> (float) Math.PI;
            default -> 0;
        };
        m.pushPose();
        try {
            // Rotating about the block centre rather than its corner keeps the mesh inside its own
            // block.
            m.translate(0.5, 0, 0.5);
            m.mulPose(new Quaternionf().rotationY(yaw));
            m.translate(-0.5, 0, -0.5);
            ResourceItemMeshes.render(new ItemStack(ModPortals.RAIL_EMITTER), m, consumers, light, overlay, null, -1);
        } finally {
            m.popPose();
        }
        // The mesh still takes part in the Iris shadow pass, but guides and beams stop here.
        if (IrisCompatibility.isRenderingShadowPass()) {
            return;
        }
        LocalPlayer p = Minecraft.getInstance().player;
        boolean setup = p != null
                && (p.isHolding(ModPortals.RAIL_EMITTER.asItem())
                || p.isHolding(ModPortals.LIFT_PLATFORM.asItem())
                || p.getMainHandItem().getItem() instanceof PortalConfiguratorItem);
        if (setup) {
            Vec3 beamDirection = Vec3.atLowerCornerOf(be.facing().getNormal());
            // The guide point sits 1.25 blocks from the block centre along the facing, at height
            // 0.25. For example, facing EAST gives (1.75, 0.25, 0.5).
            Vec3 emitter = new Vec3(0.5, 0.25, 0.5).add(beamDirection.scale(1.25));
            LevelRenderer.renderLineBox(m, consumers.getBuffer(RenderType.lines()),
                    new AABB(emitter.add(-0.07, -0.07, -0.07), emitter.add(0.07, 0.07, 0.07)), 0.25F, 0.85F, 1, 1);
            ribbon(consumers, m, new Vec3(0.5, 0.25, 0.5), emitter, new Vec3(0, 1, 0), 0.018, 210, overlay);
            // The deck preview needs a valid link to the partner and no moving-platform controller
            // at this position.
            if (RailNetwork.valid(be.getLevel(), be.getBlockPos(), be.partner())
                    && MovingPlatforms.controller(be.getLevel(), be.getBlockPos()) == null) {
                // A routed emitter previews the deck directly above itself at y 1.25. Otherwise
                // the deck sits two blocks out along the facing. The box spans 2 by 2 around that
                // point.
                Vec3 deck = be.routed() ? new Vec3(0.5, 1.25, 0.5)
                        : new Vec3(0.5, 0.25, 0.5).add(beamDirection.scale(2.0));
                LevelRenderer.renderLineBox(m, consumers.getBuffer(RenderType.lines()),
                        new AABB(deck.add(-1, -0.072, -1), deck.add(1, 0.08, 1)), 0.3F, 0.95F, 1, 0.8F);
            }
        }
        for (BlockPos link : be.links()) {
            // Both ends of a link hold it, so only the end with the smaller packed position draws
            // the beam. Since && binds tighter than ||, a link is also skipped when it is invalid
            // in both directions.
            if (be.getBlockPos().asLong() > link.asLong()
                    || !RailNetwork.valid(be.getLevel(), be.getBlockPos(), link)
                    && !RailNetwork.valid(be.getLevel(), link, be.getBlockPos())) {
                continue;
            }
            Vec3 from = new Vec3(0.5, 0.25, 0.5), to = Vec3.atLowerCornerOf(link.subtract(be.getBlockPos()))
                    .add(0.5, 0.25, 0.5);
            Vec3 axis = to.subtract(from).normalize();
            Vec3 toEye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(be.beamOrigin());
            // The width axis is perpendicular to both the beam and the line to the eye, so the
            // flat ribbon faces the camera. When those two are parallel, the cross product has no
            // usable length, and the 0.5 check falls back to world up.
            Vec3 side = axis.cross(toEye).normalize();
            if (side.lengthSqr() < 0.5) {
                side = new Vec3(0, 1, 0);
            }
            // Pulsing outer ribbon plus a narrow brighter core.
            float flux = (float) (0.9 + 0.1 * Math.sin((be.getLevel().getGameTime() + (double) delta) * 0.14));
            ribbon(consumers, m, from, to, side, 0.045, Math.round(155 * flux), overlay);
            ribbon(consumers, m, from, to, side, 0.011, 230, overlay);
        }
    }

    /**
     * Emits one quad from a to b, offset by side times width on each side, into the light decal
     * layer at full brightness. Alpha goes in the top byte of the colour. U runs across the width
     * and V runs from a (0) to b (1).
     */
    private static void ribbon(MultiBufferSource c, PoseStack m, Vec3 a, Vec3 b, Vec3 side, double width, int alpha, int overlay) {
        VertexConsumer out = c.getBuffer(SurfaceDecalLayers.light(BEAM));
        Vec3 normal = side.cross(b.subtract(a)).normalize();
        Vec3[] points = {a.add(side.scale(width)), a.subtract(side.scale(width)), b.subtract(side.scale(width)), b.add(side.scale(width))};
        for (int i = 0; i < 4; i++) {
            Vec3 p = points[i];
            RenderVersion.entityVertex(out, m.last().pose(), (float) p.x, (float) p.y, (float) p.z, (alpha << 24) | 0xFFFFFF,
                    i == 0 || i == 3 ? 0.0F : 1.0F, i < 2 ? 0.0F : 1.0F, overlay,
                    LightTexture.FULL_BRIGHT, (float) normal.x, (float) normal.y, (float) normal.z);
        }
    }

    @Override
    public boolean shouldRenderOffScreen(RailEmitterBlockEntity be) {
        // Beams can reach well past the block, so the renderer is kept active even when the block
        // itself is off screen.
        return true;
    }

    public int getViewDistance() {
        return 192;
    }

    public net.minecraft.world.phys.AABB getRenderBoundingBox(RailEmitterBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
