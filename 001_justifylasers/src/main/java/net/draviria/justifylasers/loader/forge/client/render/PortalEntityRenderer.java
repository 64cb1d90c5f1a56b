/*
 * Renders entities that are passing through a linked portal as two halves: the original, clipped
 * at the entry plane, and a copy moved to the exit frame and clipped at the exit plane. crossing
 * decides whether an entity is passing through a link. renderOriginal replaces the entity's normal
 * draw and returns true once it has drawn or suppressed the entity. renderHalves draws the
 * exit-side copies each frame. The static rendering flag is set around each nested dispatcher
 * render, so hooks reached from inside that render return at once and do not recurse.
 * ClippedConsumers wraps a buffer source and sends quad and triangle layers through a clipping
 * consumer.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;

import net.draviria.justifylasers.loader.forge.entity.GelBlobEntity;
import net.draviria.justifylasers.loader.forge.mixin.client.PortalDispatcherAccess;
import net.draviria.justifylasers.loader.forge.platform.PortalClipConsumer;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PortalEntityRenderer {
    /**
     * True only inside the try blocks below; the finally blocks clear it even if rendering throws.
     */
    private static boolean rendering;
    /**
     * Counts exit-side copies that were drawn.
     */
    private static long renderedHalves;

    public static long renderedHalves() {
        return renderedHalves;
    }

    public static boolean renderingHalf() {
        return rendering;
    }

    /**
     * Removed, spectating, riding or ridden entities never count as crossing.
     */
    public static PortalNetwork.Link crossing(Entity entity) {
        if (entity.isRemoved() || entity.isSpectator() || entity.isPassenger() || entity.isVehicle()) {
            return null;
        }
        AABB box = entity.getBoundingBox();
        for (PortalNetwork.Link link : PortalNetwork.links(entity.level())) {
            PortalFrame frame = link.entry();
            Vec3 n = frame.normal();
            // Half the box's extent along the frame normal; for a 0.6 × 1.8 box with normal
            // (0,0,1) this is 0.3.
            double radius = (Math.abs(n.x) * (box.maxX - box.minX)
                + Math.abs(n.y) * (box.maxY - box.minY)
                + Math.abs(n.z) * (box.maxZ - box.minZ)) / 2.0;
            double distance = frame.distance(box.getCenter());
            // The box centre must lie from 0.04 behind the plane to just past half the box's depth
            // in front of it, so the box straddles the opening. The first link that also fits and
            // is ready is returned.
            if (distance >= -0.04 && distance < radius + 0.015
                && PortalNetwork.fits(entity, frame) && PortalNetwork.ready(entity.level(), link)) {
                return link;
            }
        }
        return null;
    }

    public static boolean renderOriginal(Entity entity, double x, double y, double z, float yaw,
                                         float delta, PoseStack matrices, MultiBufferSource consumers,
                                         int light) {
        if (rendering) {
            return false;
        }
        PortalNetwork.Link link = crossing(entity);
        if (link == null) {
            return false;
        }
        // The render offset is entity minus camera, so subtracting it from the interpolated
        // position gives the camera position.
        Vec3 camera = entity.getPosition(delta).subtract(x, y, z);
        // 0.36 is 0.6 squared. When the camera is this close to the local player's eyes, as in
        // first person, the body is suppressed by returning true without drawing.
        if (entity == Minecraft.getInstance().player
            && camera.distanceToSqr(entity.getEyePosition(delta)) < 0.36) {
            return true;
        }
        ClippedConsumers clipped = new ClippedConsumers(consumers,
            plane(link.entry(), camera, matrices.last().pose()));
        rendering = true;
        try {
            Minecraft.getInstance().getEntityRenderDispatcher()
                .render(entity, x, y, z, yaw, delta, matrices, clipped, light);
            // Clipped geometry is flushed while the flag is still set, before control returns.
            clipped.finish();
        } finally {
            rendering = false;
        }
        return true;
    }

    public static void renderHalves(LaserRenderFrame context) {
        if (rendering || context.consumers() == null) {
            return;
        }
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        for (Entity entity : context.world().entitiesForRendering()) {
            // Gel blobs never get an exit-side copy.
            if (entity instanceof GelBlobEntity) {
                continue;
            }
            PortalNetwork.Link link = crossing(entity);
            if (link == null) {
                continue;
            }
            PortalFrame entry = link.entry();
            PortalFrame exit = link.exit();
            Vec3 position = entry.transformPoint(exit, entity.getPosition(context.tickDelta()));
            // && binds tighter than ||, so the eye check applies only to the local player, while
            // the 160-block cull applies to every entity.
            if (entity == Minecraft.getInstance().player
                && entry.transformPoint(exit, entity.getEyePosition(context.tickDelta()))
                    .distanceToSqr(context.camera().getPosition()) < 0.36
                || position.distanceToSqr(context.camera().getPosition()) > 160.0 * 160.0) {
                continue;
            }
            PoseStack matrices = context.matrixStack();
            ClippedConsumers clipped = new ClippedConsumers(context.consumers(),
                plane(exit, context.camera().getPosition(), matrices.last().pose()));
            // The dispatcher's shadow setting is saved here, turned off for the copy, and restored
            // in finally.
            boolean shadows = ((PortalDispatcherAccess) dispatcher).justifylasers$renderShadows();
            matrices.pushPose();
            rendering = true;
            try {
                // The translation to the camera-relative exit position already places the entity,
                // so it is rendered at 0, 0, 0. The normal matrix gets the same rotation so
                // lighting normals turn with the model.
                Vec3 local = position.subtract(context.camera().getPosition());
                matrices.translate(local.x, local.y, local.z);
                Matrix4f rotation = PortalView.rotation(entry, exit);
                matrices.mulPose(rotation);
                matrices.last().normal().mul(new Matrix3f(rotation));
                dispatcher.setRenderShadow(false);
                dispatcher.render(entity, 0, 0, 0, entity.getYRot(), context.tickDelta(), matrices,
                    clipped, dispatcher.getPackedLightCoords(entity, context.tickDelta()));
                clipped.finish();
                renderedHalves++;
            } finally {
                dispatcher.setRenderShadow(shadows);
                rendering = false;
                matrices.popPose();
            }
        }
    }

    /**
     * The plane is built as (n, -n·(centre − camera)) in camera-relative world space. It is
     * carried into view space with the inverse transpose of the view matrix, which is how plane
     * coefficients transform.
     */
    private static Vector4f plane(PortalFrame frame, Vec3 camera, Matrix4f view) {
        Vec3 n = frame.normal();
        return new Matrix4f(view).invert().transpose()
            .transform(new Vector4f((float) n.x, (float) n.y, (float) n.z,
                (float) -n.dot(frame.center().subtract(camera))));
    }

    private static final class ClippedConsumers implements MultiBufferSource {
        private final MultiBufferSource target;
        private final Vector4f plane;
        private final ArrayList<PortalClipConsumer> pending = new ArrayList<>();

        ClippedConsumers(MultiBufferSource target, Vector4f plane) {
            this.target = target;
            this.plane = plane;
        }

        @Override
        public VertexConsumer getBuffer(RenderType layer) {
            // Clip consumers already handed out are finished before another layer's buffer is
            // requested.
            finish();
            VertexConsumer consumer = target.getBuffer(layer);
            // Quads are clipped in groups of 4 vertices and triangles in groups of 3; any other
            // mode, such as lines, is returned unclipped.
            int size = layer.mode() == VertexFormat.Mode.QUADS ? 4
                : layer.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 0;
            if (size == 0) {
                return consumer;
            }
            PortalClipConsumer result = new PortalClipConsumer(
                new PortalClipMesh(consumer, plane, size), layer.format());
            pending.add(result);
            return result;
        }

        /**
         * Finishes every clip consumer created so far, in creation order.
         */
        void finish() {
            for (PortalClipConsumer consumer : pending) {
                consumer.finish();
            }
        }
    }

    private PortalEntityRenderer() {
    }
}
