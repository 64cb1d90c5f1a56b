/*
 * Draws entities that are passing through a portal as two clipped halves. The body at the entry is
 * cut at the entry plane, and a copy moved and rotated to the exit is cut at the exit plane.
 * crossing picks the link an entity is in; renderOriginal replaces the normal draw of such an
 * entity, and renderHalves draws the exit copies from the frame context. Both wrap the buffer
 * source in ClippedConsumers, whose meshes need finish after drawing. While the static rendering
 * flag is set, renderOriginal returns false and renderHalves returns at once.
 */
package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.entity.GelBlobEntity;
import net.draviria.justifylasers.platform.PortalClipConsumer;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;

public final class PortalEntityRenderer
{
    private static boolean rendering;
    private static long renderedHalves;

    public static long renderedHalves()
    {
        return renderedHalves;
    }

    public static boolean renderingHalf()
    {
        return rendering;
    }

    /**
     * Riders, mounts, spectators and removed entities never count as crossing; the first matching
     * link wins.
     */
    public static PortalNetwork.Link crossing( net.minecraft.world.entity.Entity entity )
    {
        if( entity.isRemoved() || entity.isSpectator() || entity.isPassenger() ||
            entity.isVehicle() )
        {
            return null;
        }
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        for( var link : PortalNetwork.links( entity.level() ) )
        {
            PortalFrame frame = link.entry();
            var n = frame.normal();
            // Half the box extent along the portal normal; e.g. a 0.6 × 1.8 × 0.6 box at normal
            // (1, 0, 0) gives 0.3, so its center must lie from 0.04 behind to under 0.315 in front
            // of the plane.
            double radius = (Math.abs( n.x ) * (box.maxX - box.minX) +
                Math.abs( n.y ) * (box.maxY - box.minY) +
                Math.abs( n.z ) * (box.maxZ - box.minZ)) / 2;
            double distance = frame.distance( box.getCenter() );
            if( distance >= -0.04 && distance < radius + 0.015 && PortalNetwork.fits( entity, frame ) &&
                PortalNetwork.ready( entity.level(), link ) )
            {
                return link;
            }
        }
        return null;
    }

    public static boolean renderOriginal( net.minecraft.world.entity.Entity entity, double x, double y, double z,
        float yaw, float delta, com.mojang.blaze3d.vertex.PoseStack matrices,
        ModelDrawSource consumers, int light )
    {
        // false lets the normal renderer draw; true means the entity was handled here, drawn or
        // hidden.
        if( rendering )
        {
            return false;
        }
        var link = crossing( entity );
        if( link == null )
        {
            return false;
        }
        // x, y, z is the entity's offset from the camera, so subtracting it recovers the camera
        // position.
        var camera = entity.getPosition( delta ).subtract( x, y, z );
        // In first person, with the camera within 0.6 blocks of the local player's eyes, the body
        // is hidden entirely.
        if( entity == net.minecraft.client.Minecraft.getInstance().player &&
            camera.distanceToSqr( entity.getEyePosition( delta ) ) < 0.36 )
        {
            return true;
        }
        var clipped = new ClippedConsumers( consumers,
            plane( link.entry(), camera, matrices.last().pose() ) );
        rendering = true;
        try
        {
            matrices.pushPose();
            try
            {
                matrices.translate( x, y, z );
                EntityGeometry.render( entity, delta, matrices, clipped, light );
            }
            finally
            {
                matrices.popPose();
            }
            // Pushes each mesh's last buffered vertex and primitive to the real buffers before the
            // flag is cleared.
            clipped.finish();
        }
        finally
        {
            rendering = false;
        }
        return true;
    }

    public static void renderHalves( LaserRenderFrame context )
    {
        if( rendering || context.consumers() == null )
        {
            return;
        }
        var dispatcher = net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher();
        for( net.minecraft.world.entity.Entity entity : context.world().entitiesForRendering() )
        {
            // Gel blobs never get an exit copy.
            if( entity instanceof GelBlobEntity )
            {
                continue;
            }
            var link = crossing( entity );
            if( link == null )
            {
                continue;
            }
            PortalFrame entry = link.entry();
            PortalFrame exit = link.exit();
            var position = entry.transformPoint( exit, entity.getPosition( context.tickDelta() ) );
            // Skips the local player's copy when the camera is within 0.6 of its mapped eyes, and
            // any copy beyond 160 blocks.
            if( entity == net.minecraft.client.Minecraft.getInstance().player && entry.transformPoint( exit,
                entity.getEyePosition( context.tickDelta() ) ).distanceToSqr( context.camera().position() ) <
                0.36 || position.distanceToSqr( context.camera().position() ) > 25600 )
            {
                continue;
            }
            var matrices = context.matrixStack();
            var clipped = new ClippedConsumers( context.consumers(),
                plane( exit, context.camera().position(), matrices.last().pose() ) );
            matrices.pushPose();
            rendering = true;
            try
            {
                var local = position.subtract( context.camera().position() );
                matrices.translate( local.x, local.y, local.z );
                var rotation = PortalView.rotation( entry, exit );
                matrices.mulPose( rotation );
                // Light is sampled for the entity itself, not for where the copy is drawn.
                EntityGeometry.render( entity, context.tickDelta(), matrices, clipped,
                    dispatcher.getRenderer( entity ).getPackedLightCoords( entity, context.tickDelta() ) );
                clipped.finish();
                renderedHalves++;
            }
            finally
            {
                rendering = false;
                matrices.popPose();
            }
        }
    }

    // Portal plane expressed in the space of the given pose matrix
    private static org.joml.Vector4f plane( PortalFrame frame, net.minecraft.world.phys.Vec3 camera,
        org.joml.Matrix4f view )
    {
        var n = frame.normal();
        // The plane (n, -n·(center - camera)) gives n·(p - center) for camera-relative p; the
        // inverse transpose of the pose carries it into the space the pose maps vertices to.
        return new org.joml.Matrix4f( view ).invert().transpose()
            .transform( new org.joml.Vector4f( (float) n.x, (float) n.y, (float) n.z,
                (float) -n.dot( frame.center().subtract( camera ) ) ) );
    }

    private static final class ClippedConsumers implements ModelDrawSource
    {
        private final ModelDrawSource target;
        private final org.joml.Vector4f plane;
        private final java.util.ArrayList<PortalClipConsumer> pending = new java.util.ArrayList<>();

        ClippedConsumers( ModelDrawSource target, org.joml.Vector4f plane )
        {
            this.target = target;
            this.plane = plane;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer( net.minecraft.client.renderer.rendertype.RenderType layer )
        {
            // Buffered vertices are flushed before another layer is requested, so they reach their
            // own layer's consumer first.
            finish();
            var consumer = target.getBuffer( layer );
            // Only quad and triangle layers are clipped; any other topology gets the unwrapped
            // consumer.
            int size = layer.primitiveTopology() == com.mojang.blaze3d.PrimitiveTopology.QUADS ? 4 :
                layer.primitiveTopology() == com.mojang.blaze3d.PrimitiveTopology.TRIANGLES ? 3 : 0;
            if( size == 0 )
            {
                return consumer;
            }
            var result = new PortalClipConsumer( new PortalClipMesh( consumer, plane, size ),
                layer.format() );
            pending.add( result );
            return result;
        }

        void finish()
        {
            for( var consumer : pending )
            {
                consumer.finish();
            }
        }
    }

    private PortalEntityRenderer()
    {
    }
}
