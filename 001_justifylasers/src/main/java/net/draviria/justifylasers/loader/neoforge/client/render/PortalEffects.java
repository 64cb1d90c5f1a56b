/*
 * Draws the client-side glow effects for portals each frame: emissive rims, opening sparks,
 * travelling shot orbs with spiral trails, short impact bursts and bouncing impact sparks. render
 * is the single entry point. It reads portal pairs, bursts and shots from PortalNetwork and builds
 * all geometry from camera-facing ribbons, low-poly spheres and rim quads, all of which end up in
 * vertex. Bursts are also handed to PortalImpactSparks. tick advances that simulation once per
 * client tick, and impactSparks draws its bodies interpolated by the frame's tickDelta. Emission
 * copies go to the shader emission layer only when a shader pack is active and the portalEmission
 * setting is on.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalBurst;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPair;
import net.draviria.justifylasers.loader.neoforge.portal.PortalPalette;
import net.draviria.justifylasers.loader.neoforge.portal.PortalShot;
import net.draviria.justifylasers.loader.neoforge.portal.PortalSparkBody;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public final class PortalEffects {
    /**
     * Counts portal spark passes drawn, one per portal per frame that passes the age and distance
     * checks.
     */
    public static long sparkFrames;
    /**
     * Counts bursts drawn within their 4-tick life and 160-block range.
     */
    public static long burstFrames;
    public static int color(boolean orange) { return PortalPalette.CLASSIC.color(orange); }
    public static long impactBounces() { return PortalImpactSparks.bounces; }
    public static int activeImpacts() { return PortalImpactSparks.impacts().size(); }
    /**
     * Call once per client tick so render can interpolate spark bodies between their previous and
     * current positions.
     */
    public static void tick(Minecraft minecraft) {
        PortalImpactSparks.tick(minecraft);
    }
    public static void render(LaserRenderFrame context) {
        // Nothing is drawn during the shader shadow pass or without a buffer source.
        if (context.consumers() == null || IrisCompatibility.isRenderingShadowPass()) return;
        boolean shaders = IrisCompatibility.isShaderPackInUse();
        net.minecraft.world.phys.Vec3 camera = context.camera().position();
        if (ClientSettings.get().portalEmission && shaders) {
            var buffer = context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION);
            // Rims exist only as emission geometry, so they are drawn solely when emission is
            // enabled under a shader pack.
            for (PortalPair pair : PortalNetwork.pairs(context.world())) {
                if (pair.blue() != null) rim(context, buffer, pair.blue(), pair.color(false));
                if (pair.orange() != null) rim(context, buffer, pair.orange(), pair.color(true));
            }
        }
        for (PortalPair pair : PortalNetwork.pairs(context.world())) {
            if (pair.blue() != null) sparks(context, pair.blue(), pair.color(false), shaders);
            if (pair.orange() != null) sparks(context, pair.orange(), pair.color(true), shaders);
        }
        // Fractional tick time used by every age test below; game time 100 with tickDelta 0.25
        // gives 100.25.
        double tick = context.world().getGameTime() + (double) context.tickDelta();
        java.util.List<PortalBurst> bursts = PortalNetwork.bursts(context.world());
        for (PortalBurst burst : bursts) burst(context, burst, tick, shaders);
        for (PortalShot shot : PortalGunRenderer.visualShots(PortalNetwork.shots(context.world()), tick)) {
            // A shot with a matching burst is shown by the burst alone, so the two never draw at
            // once.
            if (bursts.stream().anyMatch(burst -> burst.matches(shot))) continue;
            net.minecraft.world.phys.Vec3 position = PortalGunRenderer.visualPosition(shot, tick);
            // A shot crossing a fizzler field ends there as an impact burst
            double field = FizzlerNetwork.rayDistance(context.world(), shot.start(), shot.position(tick)); if (Double.isFinite(field)) { burst(context, PortalBurst.impact(shot, shot.start().add(shot.velocity().normalize().scale(field))), tick, shaders); continue; }
            if (position.distanceToSqr(camera) > 160D * 160D) continue;
            Player owner = context.world().getPlayerByUUID(shot.owner());
            // The block test sweeps the last tick of travel, or from the muzzle during the first 3
            // ticks, so an orb that has entered a wall is hidden; without an owner player the test
            // is skipped.
            net.minecraft.world.phys.Vec3 sweepStart = tick - shot.born() < 3D ? shot.start() : shot.position(tick - 1D);
            if (owner != null && context.world().clip(new ClipContext(sweepStart, position, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.BLOCK) continue;
            int color = shot.color();
            var glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
            // Bright near-white core plus two wider, fainter halos in the shot's color.
            sphere(context, glow, position, 0.105D, 0x00E4F4FF, 230);
            sphere(context, glow, position, 0.18D, color, 80);
            sphere(context, glow, position, 0.27D, color, 25);
            net.minecraft.world.phys.Vec3 velocity = shot.velocity().normalize();
            // The side axis crosses with x instead of y when the shot travels nearly vertically,
            // because a cross product with a nearly parallel vector collapses toward zero before
            // normalizing.
            net.minecraft.world.phys.Vec3 side = velocity.cross(Math.abs(velocity.y) > 0.9D ? new net.minecraft.world.phys.Vec3(1D, 0D, 0D) : new net.minecraft.world.phys.Vec3(0D, 1D, 0D)).normalize();
            net.minecraft.world.phys.Vec3 up = velocity.cross(side); double visibleAge = Math.max(0D, tick - shot.born());
            // Spiral trail behind the shot, limited to the distance travelled so far
            for (int i = 1; i <= 10; i++) {
                // Trail length grows with age: spark i sits 0.13i back and draws only while 0.13i
                // is at most age times 3.2, so at age 0.2 sparks 1 to 4 draw (0.52 ≤ 0.64 < 0.65).
                if (i * 0.13D > visibleAge * 3.2D) break;
                // Phase turns 0.8 rad per tick and lags 0.9 rad per step back, so the sparks trace
                // a helix of radius 0.10 around the path.
                double angle = tick * 0.8D - i * 0.9D;
                net.minecraft.world.phys.Vec3 spark = position.subtract(velocity.scale(i * 0.13D)).add(side.scale(Math.cos(angle) * 0.10D)).add(up.scale(Math.sin(angle) * 0.10D));
                // Sparks shrink and fade toward the tail: spark 1 has radius 0.055 and alpha 138,
                // spark 10 radius 0.01 and alpha 30.
                sphere(context, glow, spark, 0.060D * (1D - i / 12D), color, 150 - i * 12);
            }
            if (shaders && ClientSettings.get().portalEmission) sphere(context, context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION), position, 0.09D, color, 255, true);
        }
        impactSparks(context, tick, shaders);
    }
    private static void burst(LaserRenderFrame context, PortalBurst burst, double tick, boolean shaders) {
        // Passed to the impact simulation on every call, before the age and distance checks, so it
        // receives bursts that are too old or too far to draw here.
        PortalImpactSparks.receive(context.world(), burst, tick);
        double age = tick - burst.born();
        if (age < 0D || age >= 4D || burst.position().distanceToSqr(context.camera().position()) > 160D * 160D) return;
        burstFrames++;
        var glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW); int color = burst.color();
        // Both spheres shrink linearly over 4 ticks; at age 2, r is 0.5, giving the colored halo
        // radius 0.11 and alpha 55.
        double a = age / 4D, r = 1D - a;
        sphere(context, glow, burst.position(), 0.105D * r, 0x00EFFAFF, (int) (230D * r));
        sphere(context, glow, burst.position(), 0.22D * r, color, (int) (110D * r));
    }
    private static void impactSparks(LaserRenderFrame context, double tick, boolean shaders) {
        var glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
        for (PortalImpactSparks.Impact impact : PortalImpactSparks.impacts()) {
            // Impact sparks fade linearly over 10 ticks from the burst's birth; at age 7.5 fade is
            // 0.25, giving width 0.00325 and alpha 58.
            double age = tick - impact.burst.born(), fade = 1D - age / 10D;
            if (age < 0D || fade <= 0D || impact.burst.position().distanceToSqr(context.camera().position()) > 160D * 160D) continue;
            for (PortalSparkBody item : impact.bodies) {
                // The head is interpolated between the body's previous and current tick positions,
                // and the tail sits 65% of the way back toward the previous one, so faster bodies
                // leave longer streaks.
                net.minecraft.world.phys.Vec3 end = item.previous().lerp(item.position(), context.tickDelta()), start = end.lerp(item.previous(), 0.65D);
                int color = impact.burst.color();
                ribbon(context, glow, start, end, 0.013D * fade, color, (int) (235 * fade));
                if (shaders && ClientSettings.get().portalEmission) ribbon(context, context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION), start, end, 0.007D * fade, color, (int) (255 * fade), true);
            }
        }
    }
    private static void rim(LaserRenderFrame context, VertexConsumer buffer, PortalFrame frame, int color) {
        // The ring spans 98% to 103.5% of the frame's half-extents, scaled by how far the portal
        // has opened, in 64 segments of one four-vertex quad each, at full alpha with emission.
        if (frame.center().distanceToSqr(context.camera().position()) > 128D * 128D) return; int sides = 64; double open = PortalRenderer.opening(frame, context.tickDelta());
        for (int i=0;i<sides;i++) { double a = i*Math.PI*2/sides, b=(i+1)*Math.PI*2/sides; double[][] p={{a,0.980},{a,1.035},{b,1.035},{b,0.980}}; for(double[] q:p) vertex(context,buffer,frame.point(Math.cos(q[0])*frame.halfWidth()*q[1]*open,Math.sin(q[0])*frame.halfHeight()*q[1]*open,0.008),frame.normal(),color,255,true); }
    }
    private static void sparks(LaserRenderFrame context, PortalFrame frame, int color, boolean iris) {
        // Sparks play only during a portal's first 24 ticks and within 64 blocks.
        double age = PortalRenderer.age(frame, context.tickDelta()); if (age >= 24D || frame.center().distanceToSqr(context.camera().position()) > 64D*64D) return; sparkFrames++;
        var glow = context.consumers().getBuffer(LaserRenderLayers.PORTAL_GLOW);
        double open = PortalRenderer.opening(frame, context.tickDelta());
        // The seed is the fractional part of i times the golden ratio, spreading start times over
        // 0 to 6 ticks. p then runs 0 to 1 over 16 ticks and fade peaks at p = 0.5; spark 1 (seed
        // 0.618) starts at 3.7 ticks and peaks at 11.7.
        for (int i=0;i<28;i++) { double seed=((i*0.61803398875)%1D); double p=(age-seed*6D)/16D; if(p<=0||p>=1) continue; double fade=Math.sin(p*Math.PI);
            // The tail trails the head by 0.085 of progress, clamped at the start.
            net.minecraft.world.phys.Vec3 tail=sparkPoint(frame,i,seed,Math.max(0,p-0.085D),open),head=sparkPoint(frame,i,seed,p,open);
            ribbon(context,glow,tail,head,0.024D*fade,color,(int)(fade*110));
            // Thin white core over the wider colored ribbon.
            ribbon(context,glow,tail,head,0.006D*fade,0xFFFFFF,(int)(fade*225));
            if(iris&&ClientSettings.get().portalEmission) ribbon(context,context.consumers().getBuffer(LaserRenderLayers.SHADER_EMISSION),tail,head,0.005D*fade,color,255,true); }
    }
    private static net.minecraft.world.phys.Vec3 sparkPoint(PortalFrame frame,int i,double seed,double p,double open) {
        // Angles step about 2.4 rad so successive sparks spread around the rim, then drift with
        // progress. Radius moves quadratically from 1.02 toward 1.40 for every fourth spark and
        // toward 0.06 for the rest; at p = 0.5, spark 4 sits at 1.115 and spark 1 at 0.78.
        double a=i*2.39996D+p*(1.3D+seed), r=1.02D+(((i%4==0)?1.40D:0.06D)-1.02D)*(p*p);
        // The depth argument rises and falls with sin(pi·p), peaking between 0.075 and just under
        // 0.235 depending on seed.
        return frame.point(Math.cos(a)*frame.halfWidth()*r*open,Math.sin(a)*frame.halfHeight()*r*open,0.025D+Math.sin(p*Math.PI)*(0.05D+seed*0.16D));
    }
    private static void ribbon(LaserRenderFrame context, VertexConsumer consumer, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, double width, int color, int alpha) { ribbon(context,consumer,a,b,width,color,alpha,false); }
    private static void ribbon(LaserRenderFrame context, VertexConsumer consumer, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b, double width, int color, int alpha, boolean emission) {
        // The ribbon widens perpendicular to both the segment and the line of sight from a, so it
        // faces the camera.
        net.minecraft.world.phys.Vec3 normal = context.camera().position().subtract(a).normalize(), side = b.subtract(a).cross(normal).normalize().scale(width);
        // Two quads, one per side, where only the centre of b carries alpha and a and the outer
        // edges are 0, so the streak tapers to a glow brightest at b.
        for(int sign:new int[]{-1,1}){vertex(context,consumer,a,normal,color,0,emission);vertex(context,consumer,a.add(side.scale(sign)),normal,color,0,emission);vertex(context,consumer,b.add(side.scale(sign)),normal,color,0,emission);vertex(context,consumer,b,normal,color,alpha,emission);}
    }
    private static void sphere(LaserRenderFrame context, VertexConsumer consumer, net.minecraft.world.phys.Vec3 center, double radius, int color, int alpha) { sphere(context,consumer,center,radius,color,alpha,false); }
    /**
     * Latitude/longitude sphere of 6 bands by 10 segments, 60 quads or 240 vertices per call, with
     * outward normals.
     */
    private static void sphere(LaserRenderFrame context, VertexConsumer consumer, net.minecraft.world.phys.Vec3 center, double radius, int color, int alpha, boolean emission) { for(int y=0;y<6;y++) for(int x=0;x<10;x++){int[][] q={{x,y},{x,y+1},{x+1,y+1},{x+1,y}}; for(int[] pair:q){double latitude=pair[1]*Math.PI/6-Math.PI/2,longitude=pair[0]*Math.PI/5;net.minecraft.world.phys.Vec3 n=new net.minecraft.world.phys.Vec3(Math.cos(latitude)*Math.cos(longitude),Math.sin(latitude),Math.cos(latitude)*Math.sin(longitude));vertex(context,consumer,center.add(n.scale(radius)),n,color,alpha,emission);}}}
    /**
     * Positions are made camera-relative before the pose matrix, and color is unpacked as 0xRRGGBB
     * with separate alpha. Emission vertices also get a centred UV, no overlay, full-bright light
     * 0xF000F0 and a normal, and every true emission call here goes to the shader emission layer.
     */
    private static void vertex(LaserRenderFrame context, VertexConsumer consumer, net.minecraft.world.phys.Vec3 position, net.minecraft.world.phys.Vec3 normal, int color, int alpha, boolean emission){net.minecraft.world.phys.Vec3 p=position.subtract(context.camera().position());var pose=context.matrixStack().last();var vertex=consumer.addVertex(pose.pose(),(float)p.x,(float)p.y,(float)p.z).setColor((color>>16)&255,(color>>8)&255,color&255,alpha);if(emission)RenderVersion.normal(vertex.setUv(0.5F,0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0),pose.normal(),(float)normal.x,(float)normal.y,(float)normal.z);RenderVersion.endVertex(vertex);}
    private PortalEffects(){}
}
