/*
 * Draws the client-side portal effects each frame: emission rims around portals, sparks while a
 * portal opens, shots in flight with a spiralling trail, impact flashes, and the spark particles
 * those impacts leave. render is the entry point; it reads portals, bursts and shots from
 * PortalNetwork and builds every shape through sphere and ribbon down to vertex. Geometry goes to
 * the PORTAL_GLOW buffer, and to the SHADER_EMISSION buffer too when a shader pack is active and
 * portal emission is on. Impact sparks are simulated by PortalImpactSparks, which tick advances
 * and burst feeds.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.RenderVersion;
import net.draviria.justifylasers.portal.PortalBurst;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.portal.PortalShot;
import net.draviria.justifylasers.portal.PortalSparkBody;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class PortalEffects
{
    /**
     * Counters raised once per portal or burst for each frame in which it is drawn; nothing here
     * resets them.
     */
    public static long sparkFrames;
    public static long burstFrames;

    public static int color( boolean orange )
    {
        return PortalPalette.CLASSIC.color( orange );
    }

    public static long impactBounces()
    {
        return PortalImpactSparks.bounces;
    }

    public static int activeImpacts()
    {
        return PortalImpactSparks.impacts().size();
    }

    public static void tick( net.minecraft.client.Minecraft client )
    {
        PortalImpactSparks.tick( client );
    }

    public static void render( LaserRenderFrame context )
    {
        // Nothing is drawn without a buffer source or during a shader shadow pass.
        if( context.consumers() == null || IrisCompatibility.isRenderingShadowPass() )
        {
            return;
        }
        boolean shaders = IrisCompatibility.isShaderPackInUse();
        net.minecraft.world.phys.Vec3 camera = context.camera().position();
        // Rims exist only as emission geometry, so without a shader pack or with emission off
        // portals get no rim here.
        if( ClientSettings.get().portalEmission && shaders )
        {
            var buffer = context.consumers().getBuffer( LaserRenderLayers.SHADER_EMISSION );
            for( PortalPair pair : PortalNetwork.pairs( context.world() ) )
            {
                if( pair.blue() != null )
                {
                    rim( context, buffer, pair.blue(), pair.color( false ) );
                }
                if( pair.orange() != null )
                {
                    rim( context, buffer, pair.orange(), pair.color( true ) );
                }
            }
        }
        for( PortalPair pair : PortalNetwork.pairs( context.world() ) )
        {
            if( pair.blue() != null )
            {
                sparks( context, pair.blue(), pair.color( false ), shaders );
            }
            if( pair.orange() != null )
            {
                sparks( context, pair.orange(), pair.color( true ), shaders );
            }
        }
        // Fractional game time, so every age below moves smoothly between ticks.
        double tick = context.world().getGameTime() + (double) context.tickDelta();
        java.util.List<PortalBurst> bursts = PortalNetwork.bursts( context.world() );
        for( PortalBurst burst : bursts )
        {
            burst( context, burst, tick, shaders );
        }
        for( PortalShot shot : PortalGunRenderer.visualShots( PortalNetwork.shots( context.world() ), tick ) )
        {
            // A shot that already has a matching burst is shown by that burst instead.
            if( bursts.stream().anyMatch( b -> b.matches( shot ) ) )
            {
                continue;
            }
            net.minecraft.world.phys.Vec3 position = PortalGunRenderer.visualPosition( shot, tick );
            double field = net.draviria.justifylasers.fizzler.FizzlerNetwork.rayDistance(
                context.world(), shot.start(), shot.position( tick ) );
            // A finite distance means the path since launch meets a fizzler field; an impact flash
            // is drawn where the ray hits it, and the shot body is skipped.
            if( Double.isFinite( field ) )
            {
                burst( context,
                    PortalBurst.impact( shot, shot.start().add( shot.velocity().normalize().scale( field ) ) ),
                    tick, shaders );
                continue;
            }
            // 25600 is 160 squared: shots beyond 160 blocks from the camera are culled.
            if( position.distanceToSqr( camera ) > 25600 )
            {
                continue;
            }
            net.minecraft.world.entity.player.Player player = context.world().getPlayerByUUID( shot.owner() );
            // For the first 3 ticks the sweep runs from the launch point; later it covers only the
            // last tick of travel.
            net.minecraft.world.phys.Vec3 sweepStart = tick - shot.born() < 3 ? shot.start() :
                shot.position( tick - 1 );
            // A shot hidden behind a block along that sweep is not drawn; if the owner is not
            // loaded the test is skipped.
            if( player != null && context.world().clip(
                new net.minecraft.world.level.ClipContext( sweepStart, position,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, player ) ).getType() ==
                net.minecraft.world.phys.HitResult.Type.BLOCK )
            {
                continue;
            }
            int color = shot.color();
            VertexConsumer glow = context.consumers().getBuffer( LaserRenderLayers.PORTAL_GLOW );
            // Three nested spheres: a near-white core and two larger, fainter shells in the shot
            // color.
            sphere( context, glow, position, 0.105, 0xe4f4ff, 230 );
            sphere( context, glow, position, 0.18, color, 80 );
            sphere( context, glow, position, 0.27, color, 25 );
            net.minecraft.world.phys.Vec3 axis = shot.velocity().normalize();
            // Crossing with the X axis when the flight is nearly vertical keeps the cross product
            // from collapsing to zero.
            var right = axis.cross( Math.abs( axis.y ) > 0.9 ? new net.minecraft.world.phys.Vec3( 1, 0, 0 ) :
                new net.minecraft.world.phys.Vec3( 0, 1, 0 ) ).normalize();
            var up = axis.cross( right );
            for( int i = 1; i <= 10; i++ )
            {
                // Trail points are 0.13 apart and stop once they would lie beyond the distance
                // flown so far, so a fresh shot has no tail.
                if( i * 0.13 > Math.max( 0, tick - shot.born() ) * PortalShot.SPEED )
                {
                    break;
                }
                double phase = tick * 0.8 - i * 0.9;
                var trail = position.subtract( axis.scale( i * 0.13 ) )
                    .add( right.scale( Math.cos( phase ) * 0.1 ) )
                    .add( up.scale( Math.sin( phase ) * 0.1 ) );
                // Each point lags the head in phase, tracing a helix of radius 0.1 around the
                // flight axis; e.g. i = 1 gives a 0.055 sphere with alpha 138, i = 10 a 0.01
                // sphere with alpha 30.
                sphere( context, glow, trail, 0.06 * (1 - i / 12.0), color, 150 - i * 12 );
            }
            if( shaders && ClientSettings.get().portalEmission )
            {
                sphere( context, context.consumers().getBuffer( LaserRenderLayers.SHADER_EMISSION ),
                    position, 0.09, color, 255, true );
            }
        }
        impactSparks( context, tick, shaders );
    }

    private static void burst( LaserRenderFrame context, PortalBurst burst, double tick, boolean shaders )
    {
        // Every burst reaches the spark simulation before the age and distance checks, so sparks
        // can start even when the flash itself is skipped.
        PortalImpactSparks.receive( context.world(), burst, tick );
        double age = tick - burst.born();
        // The flash lasts 4 ticks and shrinks linearly; at age 2 fade is 0.5, giving a 0.0525 core
        // at alpha 115 and a 0.11 shell at alpha 55.
        if( age < 0 || age >= 4 )
        {
            return;
        }
        if( burst.position().distanceToSqr( context.camera().position() ) > 25600 )
        {
            return;
        }
        burstFrames++;
        VertexConsumer glow = context.consumers().getBuffer( LaserRenderLayers.PORTAL_GLOW );
        int color = burst.color();
        double t = age / 4.0;
        double fade = 1 - t;
        sphere( context, glow, burst.position(), 0.105 * fade, 0xeffaff, (int) (230 * fade) );
        sphere( context, glow, burst.position(), 0.22 * fade, color, (int) (110 * fade) );
    }

    private static void impactSparks( LaserRenderFrame context, double tick, boolean shaders )
    {
        VertexConsumer glow = context.consumers().getBuffer( LaserRenderLayers.PORTAL_GLOW );
        for( PortalImpactSparks.Impact impact : PortalImpactSparks.impacts() )
        {
            double age = tick - impact.burst.born();
            // Sparks fade out over 10 ticks from the burst; e.g. age 4 gives fade 0.6, so a 0.0078
            // ribbon with alpha 141.
            double fade = 1 - age / 10;
            if( age < 0 || fade <= 0 || impact.burst.position()
                .distanceToSqr( context.camera().position() ) > 25600 )
            {
                continue;
            }
            for( PortalSparkBody body : impact.bodies )
            {
                // The head is interpolated between the last two simulated positions, and the tail
                // sits 65% of the way back toward the previous one, giving a short streak along
                // the motion.
                net.minecraft.world.phys.Vec3 end = body.previous().lerp( body.position(),
                    context.tickDelta() );
                net.minecraft.world.phys.Vec3 start = end.lerp( body.previous(), 0.65 );
                int color = impact.burst.color();
                ribbon( context, glow, start, end, 0.013 * fade, color, (int) (235 * fade) );
                if( shaders && ClientSettings.get().portalEmission )
                {
                    ribbon( context, context.consumers().getBuffer(
                        LaserRenderLayers.SHADER_EMISSION ), start, end, 0.007 * fade, color,
                        (int) (255 * fade), true );
                }
            }
        }
    }

    private static void rim( LaserRenderFrame context, VertexConsumer buffer, PortalFrame frame, int color )
    {
        // 16384 is 128 squared: rims are drawn only within 128 blocks.
        if( frame.center().distanceToSqr( context.camera().position() ) > 16384 )
        {
            return;
        }
        double opening = PortalRenderer.opening( frame, context.tickDelta() );
        final int segments = 64;
        for( int i = 0; i < segments; i++ )
        {
            // 64 segments of 2π/64 each; every quad spans 0.98 to 1.035 of the frame's half width
            // and height, scaled by how far the portal has opened.
            double a = i * Math.PI / (segments / 2.0);
            double b = (i + 1) * Math.PI / (segments / 2.0);
            for( double[] point : new double[][]{ { a, 0.98 }, { a, 1.035 }, { b, 1.035 }, { b, 0.98 } } )
            {
                var pos = frame.point( Math.cos( point[0] ) * frame.halfWidth() * point[1] * opening,
                    Math.sin( point[0] ) * frame.halfHeight() * point[1] * opening, 0.008 );
                vertex( context, buffer, pos, frame.normal(), color, 255, true );
            }
        }
    }

    private static void sparks( LaserRenderFrame context, PortalFrame frame, int color, boolean shaders )
    {
        double age = PortalRenderer.age( frame, context.tickDelta() );
        // Sparks play during the first 24 ticks and within 64 blocks (4096 is 64 squared); the
        // latest spark starts at age 6 and ends at 22, so the age cutoff trims none.
        if( age >= 24 || frame.center().distanceToSqr( context.camera().position() ) > 4096 )
        {
            return;
        }
        sparkFrames++;
        VertexConsumer glow = context.consumers().getBuffer( LaserRenderLayers.PORTAL_GLOW );
        double opening = PortalRenderer.opening( frame, context.tickDelta() );
        final int count = 28;
        for( int i = 0; i < count; i++ )
        {
            // Seed is the fractional part of i times the golden ratio, spreading start ages over 0
            // to 6 ticks; e.g. i = 1 gives seed 0.618, so that spark runs from age 3.71 to 19.71.
            double seed = i * 0.61803398875 % 1;
            double t = (age - seed * 6) / 16;
            if( t <= 0 || t >= 1 )
            {
                continue;
            }
            // Brightness and width follow a sine over the spark's life, peaking at t = 0.5.
            double fade = Math.sin( t * Math.PI );
            // The tail trails the head by 0.085 in t, clamped at 0 so the first point starts on
            // the rim.
            var a = sparkPoint( frame, i, seed, Math.max( 0, t - 0.085 ), opening );
            var b = sparkPoint( frame, i, seed, t, opening );
            // A wide colored ribbon under a thin white one gives a hot core.
            ribbon( context, glow, a, b, 0.024 * fade, color, (int) (fade * 110) );
            ribbon( context, glow, a, b, 0.006 * fade, 0xffffff, (int) (fade * 225) );
            if( shaders && ClientSettings.get().portalEmission )
            {
                ribbon( context, context.consumers().getBuffer( LaserRenderLayers.SHADER_EMISSION ), a, b,
                    0.005 * fade, color, 255, true );
            }
        }
    }

    private static net.minecraft.world.phys.Vec3 sparkPoint( PortalFrame frame, int i, double seed, double t,
        double opening )
    {
        // 2.39996 radians is the golden angle, which spreads the sparks around the ring; each then
        // drifts 1.3 to 2.3 radians over its life.
        double angle = i * 2.39996 + t * (1.3 + seed);
        // Radius starts at 1.02 of the half size and moves quadratically to 1.4 for every fourth
        // spark, which flies outward, and to 0.06 for the rest, which fall inward.
        double radius = 1.02 + ((i % 4 == 0 ? 1.4 : 0.06) - 1.02) * t * t;
        // The third coordinate follows a sine arc from 0.025 up to at most 0.235 and back.
        return frame.point( Math.cos( angle ) * frame.halfWidth() * radius * opening,
            Math.sin( angle ) * frame.halfHeight() * radius * opening,
            0.025 + Math.sin( t * Math.PI ) * (0.05 + seed * 0.16) );
    }

    private static void ribbon( LaserRenderFrame context, VertexConsumer buffer, net.minecraft.world.phys.Vec3 a,
        net.minecraft.world.phys.Vec3 b, double width, int color, int alpha )
    {
        ribbon( context, buffer, a, b, width, color, alpha, false );
    }

    private static void ribbon( LaserRenderFrame context, VertexConsumer buffer, net.minecraft.world.phys.Vec3 a,
        net.minecraft.world.phys.Vec3 b, double width, int color, int alpha, boolean emission )
    {
        // Camera-facing: the side vector is perpendicular to both the segment and the view
        // direction and reaches width on each side.
        var normal = context.camera().position().subtract( a ).normalize();
        var side = b.subtract( a ).cross( normal ).normalize().scale( width );
        for( int sign : new int[]{ -1, 1 } )
        {
            // Two quads, one per side; only vertex b carries alpha, so the glow fades toward the
            // edges and toward a.
            vertex( context, buffer, a, normal, color, 0, emission );
            vertex( context, buffer, a.add( side.scale( sign ) ), normal, color, 0, emission );
            vertex( context, buffer, b.add( side.scale( sign ) ), normal, color, 0, emission );
            vertex( context, buffer, b, normal, color, alpha, emission );
        }
    }

    private static void sphere( LaserRenderFrame context, VertexConsumer buffer, net.minecraft.world.phys.Vec3 center,
        double radius, int color, int alpha )
    {
        sphere( context, buffer, center, radius, color, alpha, false );
    }

    private static void sphere( LaserRenderFrame context, VertexConsumer buffer, net.minecraft.world.phys.Vec3 center,
        double radius, int color, int alpha, boolean emission )
    {
        // 6 stacks from pole to pole and 10 slices around give 60 quads; each unit direction
        // doubles as the vertex normal.
        final int stacks = 6;
        final int slices = 10;
        for( int y = 0; y < stacks; y++ )
        {
            for( int x = 0; x < slices; x++ )
            {
                for( int[] corner : new int[][]{ { x, y }, { x, y + 1 }, { x + 1, y + 1 }, { x + 1, y } } )
                {
                    double pitch = corner[1] * Math.PI / stacks - Math.PI / 2;
                    double yaw = corner[0] * Math.PI * 2 / slices;
                    var normal = new net.minecraft.world.phys.Vec3( Math.cos( pitch ) * Math.cos( yaw ),
                        Math.sin( pitch ), Math.cos( pitch ) * Math.sin( yaw ) );
                    vertex( context, buffer, center.add( normal.scale( radius ) ), normal, color, alpha,
                        emission );
                }
            }
        }
    }

    private static void vertex( LaserRenderFrame context, VertexConsumer buffer, net.minecraft.world.phys.Vec3 position,
        net.minecraft.world.phys.Vec3 normal, int rgb, int alpha, boolean emission )
    {
        // Positions are made camera-relative before the pose matrix applies, keeping the float
        // casts small.
        var p = position.subtract( context.camera().position() );
        var matrix = context.matrixStack().last();
        // Color is unpacked from 0xRRGGBB; glow vertices carry only position and color.
        var vertex = buffer.addVertex( matrix.pose(), (float) p.x, (float) p.y, (float) p.z )
            .setColor( rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha );
        // Emission vertices also get texture, overlay, full-bright light 0xf000f0 and a normal
        // passed through the pose's normal matrix.
        if( emission )
        {
            RenderVersion.normal( vertex.setUv( 0.5f, 0.5f )
                .setOverlay( OverlayTexture.NO_OVERLAY ).setLight( 0xf000f0 ), matrix.normal(),
                (float) normal.x, (float) normal.y, (float) normal.z );
        }
        RenderVersion.endVertex( vertex );
    }

    private PortalEffects()
    {
    }
}
