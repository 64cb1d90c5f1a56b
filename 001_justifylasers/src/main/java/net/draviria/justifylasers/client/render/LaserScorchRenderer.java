package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.laser.LaserScorchMarks;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Scorch marks where laser weapons touch blocks: dark spots on the touched face that fade over 30
 * seconds. At most 256 are kept, the oldest dropped first, and a mark goes with its block.
 */
public final class LaserScorchRenderer {
    private static final int LIFETIME = 600, LIMIT = 256;
    private static final float SIZE = 0.06F;

    private record Mark(LaserScorchMarks.WeaponContact contact, long time) {}

    private static final Deque<Mark> MARKS = new ArrayDeque<>();
    private static ClientLevel world;

    public static void tick(Minecraft client, List<LaserScorchMarks.WeaponContact> contacts) {
        if (client.level != world || !ClientSettings.get().scorchMarks) MARKS.clear();
        world = client.level;
        if (world == null) return;
        long now = world.getGameTime();
        MARKS.removeIf(mark -> now - mark.time >= LIFETIME || world.getBlockState(mark.contact.pos()).isAir());
        if (!ClientSettings.get().scorchMarks) return;
        for (LaserScorchMarks.WeaponContact contact : contacts) {
            // A blade resting in one spot renews its mark instead of piling up copies.
            MARKS.removeIf(mark -> mark.contact.side() == contact.side()
                    && mark.contact.point().distanceToSqr(contact.point()) < SIZE * SIZE);
            MARKS.addLast(new Mark(contact, now));
            if (MARKS.size() > LIMIT) MARKS.removeFirst();
        }
    }

    public static void prepare(LaserRenderFrame frame) {
        if (MARKS.isEmpty() || frame.consumers() == null || frame.world() != world) return;
        VertexConsumer out = frame.consumers().getBuffer(RenderTypes.entityTranslucent(PrintedModelRenderer.WHITE));
        PoseStack.Pose entry = frame.matrixStack().last();
        Vec3 camera = frame.camera().position();
        double now = world.getGameTime() + (double) frame.tickDelta();
        for (Mark mark : MARKS) {
            LaserScorchMarks.WeaponContact contact = mark.contact;
            if (frame.frustum() != null && !frame.frustum().isVisible(new AABB(contact.pos()))) continue;
            int alpha = (int) (200 * Math.max(0.0, 1.0 - (now - mark.time) / LIFETIME));
            Vec3 n = Vec3.atLowerCornerOf(contact.side().getUnitVec3i());
            // u x v is the face normal, so the corners wind counter-clockwise seen from outside.
            Vec3 u = Math.abs(n.y) > 0.5 ? new Vec3(SIZE, 0, 0) : new Vec3(0, SIZE, 0);
            Vec3 v = n.cross(u);
            // Lifted just off the face so it does not fight the block for depth.
            Vec3 center = contact.point().add(n.scale(0.002)).subtract(camera);
            Vector3f normal = entry.transformNormal((float) n.x, (float) n.y, (float) n.z, new Vector3f());
            for (int i = 0; i < 4; i++) {
                Vec3 p = center.add(u.scale(i == 1 || i == 2 ? 1 : -1)).add(v.scale(i >= 2 ? 1 : -1));
                RenderVersion.entityVertex(out, entry.pose(), (float) p.x, (float) p.y, (float) p.z,
                        alpha << 24 | 0x1A140F, 0.5F, 0.5F, OverlayTexture.NO_OVERLAY, 0xF000F0,
                        normal.x, normal.y, normal.z);
            }
        }
    }

    private LaserScorchRenderer() {
    }
}
