/*
 * Draws the per-frame portal visuals for the client world's portal network: emissive rim rings,
 * opening sparks around new portal frames, fading impact bursts, in-flight shots with spiralling
 * trails, and streak sparks from impacts. render is the single per-frame entry point. It walks the
 * pairs first, then bursts, then shots, and ends with the impact sparks. Every shape is built from
 * ribbon or sphere quads, and each vertex passes through vertex, which makes the position
 * camera-relative. tick must run each client tick so PortalImpactSparks can advance the sparks it
 * was handed by burst.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.portal.PortalBurst;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalPair;
import net.draviria.justifylasers.loader.forge.portal.PortalPalette;
import net.draviria.justifylasers.loader.forge.portal.PortalShot;
import net.draviria.justifylasers.loader.forge.portal.PortalSparkBody;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class PortalEffects {
    /**
     * Incremented each time sparks passes its age and distance checks for a frame; nothing here
     * resets it.
     */
    public static long sparkFrames;
    /**
     * Incremented each time burst actually draws its glow spheres.
     */
    public static long burstFrames;

    /**
     * The orange flag picks the orange colour over the blue one, always from the classic palette.
     */
    public static int color(boolean orange) {
        return PortalPalette.CLASSIC.color(orange);
    }

    public static long impactBounces() {
        return PortalImpactSparks.bounces;
    }

    public static int activeImpacts() {
        return PortalImpactSparks.impacts().size();
    }

    public static void tick(Minecraft client) {
        PortalImpactSparks.tick(client);
    }

    public static void render(LaserRenderFrame context) {
        // With no buffer source, or while the shader shadow pass is rendering, nothing is drawn.
        if (context.consumers() == null || IrisCompatibility.isRenderingShadowPass()) {
            return;
        }
        boolean shaders = IrisCompatibility.isShaderPackInUse();
        Vec3 camera = context.camera().getPosition();
        // Emissive rims need both the portalEmission setting and an active shader pack, because
        // the SHADER_EMISSION layer is used only in that case.
        if (ClientSettings.get().portalEmission && shaders) {
            VertexConsumer buffer = context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
            for (PortalPair pair : PortalNetwork.pairs(context.world())) {
                if (pair.blue() != null) {
                    rim(context, buffer, pair.blue(), pair.color(false));
                }
                if (pair.orange() != null) {
                    rim(context, buffer, pair.orange(), pair.color(true));
                }
            }
        }
        // Sparks are drawn for every existing frame whether or not shaders are active; the flag
        // only decides whether they also get an emissive copy.
        for (PortalPair pair : PortalNetwork.pairs(context.world())) {
            if (pair.blue() != null) {
                sparks(context, pair.blue(), pair.color(false), shaders);
            }
            if (pair.orange() != null) {
                sparks(context, pair.orange(), pair.color(true), shaders);
            }
        }
        // Fractional game time shared by every age check below; for example, game time 100 with
        // tickDelta 0.25 gives 100.25.
        double tick = context.world().getGameTime() + (double) context.tickDelta();
        List<PortalBurst> bursts = PortalNetwork.bursts(context.world());
        for (PortalBurst burst : bursts) {
            burst(context, burst, tick, shaders);
        }
        for (PortalShot shot : PortalGunRenderer.visualShots(PortalNetwork.shots(context.world()), tick)) {
            // A shot with a matching burst is skipped so its projectile is not drawn again on top
            // of its impact.
            if (bursts.stream().anyMatch(burst -> burst.matches(shot))) {
                continue;
            }
            Vec3 position = PortalGunRenderer.visualPosition(shot, tick);
            // A finite distance means a fizzler lies on the ray from the start to the current
            // position. A synthetic burst is then drawn at start plus unit velocity times that
            // distance, and the shot itself is not drawn.
            double field = FizzlerNetwork.rayDistance(context.world(), shot.start(), shot.position(tick));
            if (Double.isFinite(field)) {
                burst(context, PortalBurst.impact(shot, shot.start().add(shot.velocity().normalize().scale(field))),
                    tick, shaders);
                continue;
            }
            // Squared distances are compared, so this culls anything beyond 160 blocks without a
            // square root.
            if (position.distanceToSqr(camera) > 160.0 * 160.0) {
                continue;
            }
            Player player = context.world().getPlayerByUUID(shot.owner());
            // For the first 3 ticks the sweep runs from the launch point; after that it runs from
            // the position one tick earlier. Only when the owner is loaded is a block between
            // those points checked, and such a block hides the shot.
            Vec3 sweepStart = tick - shot.born() < 3.0 ? shot.start() : shot.position(tick - 1.0);
            if (player != null && context.world().clip(new net.minecraft.world.level.ClipContext(sweepStart, position,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player)).getType()
                == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                continue;
            }
            int color = shot.color();
            VertexConsumer glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
            // A near-white core at alpha 230, then two larger coloured halos fading to alpha 80
            // and 25.
            sphere(context, glow, position, 0.105, 0xE4F4FF, 230);
            sphere(context, glow, position, 0.180, color, 80);
            sphere(context, glow, position, 0.270, color, 25);
            Vec3 axis = shot.velocity().normalize();
            // When the direction is within about 25 degrees of vertical (|y| > 0.9), it is crossed
            // with the X axis instead of Y, so the cross product never collapses to nearly zero.
            Vec3 right = axis.cross(Math.abs(axis.y) > 0.9
                ? new Vec3(1, 0, 0)
                : new Vec3(0, 1, 0)).normalize();
            // axis and right are unit length and orthogonal, so up is already unit length.
            Vec3 up = axis.cross(right);
            for (int i = 1; i <= 10; i++) {
                // Trail beads are spaced 0.13 apart and appear as the shot ages at 3.2 per tick.
                // At age 0.1 the limit is 0.32, so only beads 1 and 2 draw; by about 0.41 ticks
                // all 10 do.
                if (i * 0.13 > Math.max(0.0, tick - shot.born()) * 3.2) {
                    break;
                }
                // Each bead lags 0.9 rad behind the previous one, so the beads form a spiral of
                // radius 0.1 around the flight axis.
                double phase = tick * 0.8 - i * 0.9;
                Vec3 trail = position.subtract(axis.scale(i * 0.13))
                    .add(right.scale(Math.cos(phase) * 0.1))
                    .add(up.scale(Math.sin(phase) * 0.1));
                // Beads shrink and fade along the trail: bead 1 has radius 0.055 and alpha 138,
                // bead 10 has radius 0.010 and alpha 30.
                sphere(context, glow, trail, 0.060 * (1 - i / 12.0), color, 150 - i * 12);
            }
            if (shaders && ClientSettings.get().portalEmission) {
                sphere(context, context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION), position,
                    0.090, color, 255, true);
            }
        }
        impactSparks(context, tick, shaders);
    }

    /**
     * Every burst goes to PortalImpactSparks before the age and distance checks, so its sparks are
     * registered even when the glow itself is culled.
     */
    private static void burst(LaserRenderFrame context, PortalBurst burst, double tick, boolean shaders) {
        PortalImpactSparks.receive(context.world(), burst, tick);
        double age = tick - burst.born();
        if (age < 0 || age >= 4 || burst.position().distanceToSqr(context.camera().getPosition()) > 160.0 * 160.0) {
            return;
        }
        burstFrames++;
        VertexConsumer glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
        int color = burst.color();
        // Radius and alpha fall linearly over 4 ticks; at age 2, t is 0.5, so the core has radius
        // 0.0525 and alpha 115.
        double t = age / 4.0;
        sphere(context, glow, burst.position(), 0.105 * (1 - t), 0xEFFAFF, (int) (230 * (1 - t)));
        sphere(context, glow, burst.position(), 0.220 * (1 - t), color, (int) (110 * (1 - t)));
    }

    private static void impactSparks(LaserRenderFrame context, double tick, boolean shaders) {
        VertexConsumer glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
        for (PortalImpactSparks.Impact impact : PortalImpactSparks.impacts()) {
            // Each impact fades linearly over 10 ticks from its burst's birth, and its sparks
            // vanish once fade reaches 0.
            double age = tick - impact.burst.born();
            double fade = 1 - age / 10.0;
            if (age < 0 || fade <= 0
                || impact.burst.position().distanceToSqr(context.camera().getPosition()) > 160.0 * 160.0) {
                continue;
            }
            for (PortalSparkBody body : impact.bodies) {
                // The head is interpolated to the current partial tick. The tail sits 65% of the
                // way back to the previous position, so a faster body leaves a longer streak.
                Vec3 head = body.previous().lerp(body.position(), context.tickDelta());
                Vec3 tail = head.lerp(body.previous(), 0.65);
                int color = impact.burst.color();
                ribbon(context, glow, tail, head, 0.013 * fade, color, (int) (235 * fade));
                if (shaders && ClientSettings.get().portalEmission) {
                    ribbon(context, context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION), tail, head,
                        0.007 * fade, color, (int) (255 * fade), true);
                }
            }
        }
    }

    /**
     * Rims are culled beyond 128 blocks.
     */
    private static void rim(LaserRenderFrame context, VertexConsumer buffer, PortalFrame frame, int color) {
        if (frame.center().distanceToSqr(context.camera().getPosition()) > 128.0 * 128.0) {
            return;
        }
        double opening = PortalRenderer.opening(frame, context.tickDelta());
        // 64 segments, each π/32 wide, cover the full ellipse. Each quad spans 0.980 to 1.035 of
        // the frame's half extents, scaled by the opening animation and pushed 0.008 off the
        // surface.
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI / 32.0;
            double b = (i + 1) * Math.PI / 32.0;
            for (double[] point : new double[][]{{a, 0.980}, {a, 1.035}, {b, 1.035}, {b, 0.980}}) {
                Vec3 pos = frame.point(Math.cos(point[0]) * frame.halfWidth() * point[1] * opening,
                    Math.sin(point[0]) * frame.halfHeight() * point[1] * opening, 0.008);
                vertex(context, buffer, pos, frame.normal(), color, 255, true);
            }
        }
    }

    private static void sparks(LaserRenderFrame context, PortalFrame frame, int color, boolean shaders) {
        double age = PortalRenderer.age(frame, context.tickDelta());
        // Sparks exist only in the first 24 ticks of a frame's age and within 64 blocks. The
        // latest spark starts at age 6 and lives 16 ticks, so every spark ends before this cutoff.
        if (age >= 24 || frame.center().distanceToSqr(context.camera().getPosition()) > 64.0 * 64.0) {
            return;
        }
        sparkFrames++;
        VertexConsumer glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
        double opening = PortalRenderer.opening(frame, context.tickDelta());
        for (int i = 0; i < 28; i++) {
            // The fractional part of i times 0.618... spreads the start delays over 0 to 6 ticks;
            // for example, i = 1 gives a seed of 0.618, so that spark starts at age 3.708.
            double seed = i * 0.61803398875 % 1.0;
            double t = (age - seed * 6.0) / 16.0;
            if (t <= 0 || t >= 1) {
                continue;
            }
            // Brightness follows a sine arch, zero at birth and death and peaking halfway through
            // the spark's life.
            double fade = Math.sin(t * Math.PI);
            Vec3 a = sparkPoint(frame, i, seed, Math.max(0, t - 0.085), opening);
            Vec3 b = sparkPoint(frame, i, seed, t, opening);
            // A wide coloured ribbon with a narrow white core laid over it.
            ribbon(context, glow, a, b, 0.024 * fade, color, (int) (110 * fade));
            ribbon(context, glow, a, b, 0.006 * fade, 0xFFFFFF, (int) (225 * fade));
            if (shaders && ClientSettings.get().portalEmission) {
                ribbon(context, context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION), a, b,
                    0.005 * fade, color, 255, true);
            }
        }
    }

    private static Vec3 sparkPoint(PortalFrame frame, int i, double seed, double t, double opening) {
        // Successive sparks start 2.39996 rad apart around the rim, and each drifts at its own
        // rate of 1.3 plus seed.
        double angle = i * 2.39996 + t * (1.3 + seed);
        // Radius moves quadratically from 1.02 of the half extents toward 1.40 for every fourth
        // spark, which flies outward, and toward 0.06 for the rest, which fall inward.
        double radius = 1.02 + ((i % 4 == 0 ? 1.40 : 0.06) - 1.02) * t * t;
        return frame.point(Math.cos(angle) * frame.halfWidth() * radius * opening,
            Math.sin(angle) * frame.halfHeight() * radius * opening,
            0.025 + Math.sin(t * Math.PI) * (0.05 + seed * 0.16));
    }

    private static void ribbon(LaserRenderFrame context, VertexConsumer buffer, Vec3 a, Vec3 b,
                               double width, int color, int alpha) {
        ribbon(context, buffer, a, b, width, color, alpha, false);
    }

    /**
     * Builds a camera-facing strip from a to b as two quads, one on each side of the centreline.
     * Only the centreline vertex at b gets the given alpha; the other three corners are 0, so each
     * quad fades toward a and toward its outer edge.
     */
    private static void ribbon(LaserRenderFrame context, VertexConsumer buffer, Vec3 a, Vec3 b,
                               double width, int color, int alpha, boolean emission) {
        Vec3 normal = context.camera().getPosition().subtract(a).normalize();
        Vec3 side = b.subtract(a).cross(normal).normalize().scale(width);
        for (int sign : new int[]{-1, 1}) {
            vertex(context, buffer, a, normal, color, 0, emission);
            vertex(context, buffer, a.add(side.scale(sign)), normal, color, 0, emission);
            vertex(context, buffer, b.add(side.scale(sign)), normal, color, 0, emission);
            vertex(context, buffer, b, normal, color, alpha, emission);
        }
    }

    private static void sphere(LaserRenderFrame context, VertexConsumer buffer, Vec3 center, double radius,
                               int color, int alpha) {
        sphere(context, buffer, center, radius, color, alpha, false);
    }

    /**
     * 6 latitude bands of π/6 from pole to pole and 10 longitude sectors of π/5 give 60 quads. The
     * unit normal at each corner also serves as the direction of its offset from the centre.
     */
    private static void sphere(LaserRenderFrame context, VertexConsumer buffer, Vec3 center, double radius,
                               int color, int alpha, boolean emission) {
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 10; x++) {
                for (int[] corner : new int[][]{{x, y}, {x, y + 1}, {x + 1, y + 1}, {x + 1, y}}) {
                    double latitude = -Math.PI / 2 + corner[1] * Math.PI / 6;
                    double longitude = corner[0] * Math.PI / 5;
                    Vec3 normal = new Vec3(Math.cos(latitude) * Math.cos(longitude),
                        Math.sin(latitude), Math.cos(latitude) * Math.sin(longitude));
                    vertex(context, buffer, center.add(normal.scale(radius)), normal, color, alpha, emission);
                }
            }
        }
    }

    /**
     * Positions are made relative to the camera before applying the current pose. Colour is
     * unpacked from 0xRRGGBB; for example, 0xE4F4FF gives 228, 244, 255. Only emission vertices
     * get UV, no overlay, packed full block and sky light (15 << 20 | 15 << 4), and a normal; the
     * other layers get position and colour only.
     */
    private static void vertex(LaserRenderFrame context, VertexConsumer buffer, Vec3 position,
                               Vec3 normal, int rgb, int alpha, boolean emission) {
        Vec3 p = position.subtract(context.camera().getPosition());
        PoseStack.Pose matrix = context.matrixStack().last();
        VertexConsumer vertex = buffer.addVertex(matrix.pose(), (float) p.x, (float) p.y, (float) p.z)
            .setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha);
        if (emission) {
            RenderVersion.normal(vertex.setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15 << 20 | 15 << 4), matrix.normal(),
                (float) normal.x, (float) normal.y, (float) normal.z);
        }
        RenderVersion.endVertex(vertex);
    }

    /**
     * A static-only holder that cannot be instantiated.
     */
    private PortalEffects() {
    }
}
