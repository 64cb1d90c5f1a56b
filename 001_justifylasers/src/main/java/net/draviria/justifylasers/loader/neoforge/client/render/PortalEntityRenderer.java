/*
 * Renders entities partway through a linked portal as two clipped halves: the part in front of the
 * entry portal in place, and a copy moved, rotated and clipped at the exit. crossing decides
 * whether an entity qualifies. renderOriginal replaces the normal entity draw with a clipped one,
 * and renderHalves draws the exit-side copies for every qualifying entity in the frame. The
 * rendering flag stops renderOriginal from acting while a clipped draw is already running. Both
 * paths wrap buffers in ClippedConsumers, which cut triangles and quads against a plane given in
 * view space.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.draviria.justifylasers.loader.neoforge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PortalEntityRenderer {
    /**
     * True while a clipped draw is in progress.
     */
    private static boolean rendering;
    private static long renderedHalves;
    public static long renderedHalves() { return renderedHalves; }
    public static boolean renderingHalf() { return rendering; }
    public static PortalNetwork.Link crossing(Entity entity) {
        // Removed, spectating, riding or ridden entities are never split.
        if (entity.isRemoved() || entity.isSpectator() || entity.isPassenger() || entity.isVehicle()) return null;
        AABB bounds = entity.getBoundingBox();
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            PortalFrame entry = link.entry(); Vec3 n = entry.normal();
            // Half the box's thickness along the portal normal
            double extent = (Math.abs(n.x)*(bounds.maxX-bounds.minX)+Math.abs(n.y)*(bounds.maxY-bounds.minY)+Math.abs(n.z)*(bounds.maxZ-bounds.minZ)) / 2D;
            double distance = entry.distance(bounds.getCenter());
            // The entity counts as crossing when its centre is no more than 0.04 behind the entry
            // plane and less than extent plus 0.015 in front, it fits the opening and the link is
            // ready; the first matching link wins.
            if (distance >= -0.04D && distance < extent + 0.015D && PortalNetwork.fits(entity, entry) && PortalNetwork.ready(entity.level(), link)) return link;
        }
        return null;
    }
    public static boolean renderOriginal(Entity entity, double x, double y, double z, float yaw, float delta, PoseStack matrices, ModelDrawSource consumers, int light) {
        // Returning false lets the normal draw proceed unchanged.
        if (rendering) return false;
        PortalNetwork.Link link = crossing(entity); if (link == null) return false;
        // The interpolated world position minus the relative render position gives the camera's
        // world position, which plane needs.
        Vec3 offset = entity.getPosition(delta).subtract(x, y, z);
        // The local player seen from within 0.6 blocks of its eyes is suppressed entirely by
        // returning true.
        if (entity == Minecraft.getInstance().player && offset.distanceToSqr(entity.getEyePosition(delta)) < 0.36D) return true;
        ClippedConsumers selected = new ClippedConsumers(consumers, plane(link.entry(), offset, matrices.last().pose()));
        rendering = true;
        // finish flushes the clipped buffers after the pose is restored, and the flag is reset
        // even if drawing throws.
        try { matrices.pushPose(); try { matrices.translate(x, y, z); EntityGeometry.render(entity, delta, matrices, selected, light); }
            finally { matrices.popPose(); } selected.finish();
        } finally { rendering = false; }
        return true;
    }
    public static void renderHalves(LaserRenderFrame context) {
        if (rendering || context.consumers() == null) return;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        for (Entity entity : context.world().entitiesForRendering()) {
            if (entity instanceof GelBlobEntity) continue;
            PortalNetwork.Link link = crossing(entity); if (link == null) continue;
            PortalFrame entry = link.entry(), exit = link.exit();
            // Maps the entity's interpolated position through the entry-to-exit transform to where
            // its copy appears.
            Vec3 destination = entry.transformPoint(exit, entity.getPosition(context.tickDelta()));
            // Skips the local player's copy when the camera sits within 0.6 blocks of its
            // transformed eyes.
            if (entity == Minecraft.getInstance().player && entry.transformPoint(exit, entity.getEyePosition(context.tickDelta())).distanceToSqr(context.camera().position()) < 0.36D) continue;
            if (destination.distanceToSqr(context.camera().position()) > 160D*160D) continue;
            // The copy is clipped against the exit plane rather than the entry.
            var matrices = context.matrixStack(); var consumers = new ClippedConsumers(context.consumers(), plane(exit, context.camera().position(), matrices.last().pose()));
            matrices.pushPose(); rendering = true;
            try {
                Vec3 camera = destination.subtract(context.camera().position()); matrices.translate(camera.x,camera.y,camera.z);
                Matrix4f view = PortalView.rotation(entry, exit); matrices.mulPose(view);
                // Light is sampled at the entity's own location, not at the exit.
                EntityGeometry.render(entity,context.tickDelta(),matrices,consumers,dispatcher.getRenderer(entity).getPackedLightCoords(entity,context.tickDelta())); consumers.finish(); renderedHalves++;
            } finally { rendering = false; matrices.popPose(); }
        }
    }
    private static Vector4f plane(PortalFrame frame, Vec3 camera, Matrix4f modelView) {
        // Plane n·p + d in camera-relative coordinates, with d placing the portal centre on it;
        // planes map to view space through the inverse transpose of the model-view matrix.
        Vec3 n = frame.normal(); double d = -n.dot(frame.center().subtract(camera));
        return new Matrix4f(modelView).invert().transpose().transform(new Vector4f((float)n.x,(float)n.y,(float)n.z,(float)d));
    }
    private PortalEntityRenderer() {}
    private static final class ClippedConsumers implements ModelDrawSource {
        private final ModelDrawSource target; private final Vector4f plane; private final ArrayList<PortalClipConsumer> pending=new ArrayList<>();
        ClippedConsumers(ModelDrawSource target, Vector4f plane){this.target=target;this.plane=plane;}
        @Override
        public VertexConsumer getBuffer(RenderType type){finish();var base=target.getBuffer(type);int verts=type.primitiveTopology()==PrimitiveTopology.QUADS?4:type.primitiveTopology()==PrimitiveTopology.TRIANGLES?3:0;if(verts==0)return base;var result=new PortalClipConsumer(new PortalClipMesh(base,plane,verts),type.format());pending.add(result);return result;}
        void finish(){for(var item:pending)item.finish();}
    }
}
