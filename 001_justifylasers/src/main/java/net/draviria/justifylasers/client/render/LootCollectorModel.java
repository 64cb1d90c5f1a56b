package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.block.entity.LaserPartBlockEntity;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.Container;

/**
 * The block collection part in its 0..1 cell, standing on -Y: an open bin on a base plate with a
 * lit intake rim, filled as far as its slots are taken.
 */
public final class LootCollectorModel {
    private static final int FRAME = 0xFF6B7480, WALL = 0xFFA9B2BC, RIM = 0xFF55E6FF, FILL = 0xFF7A5C3E;
    private static final float LOW = 2 / 16F, HIGH = 14 / 16F, FLOOR = 2 / 16F, TOP = 11 / 16F, WALL_WIDTH = 1 / 16F;

    public static void renderBlock(LaserPartBlockEntity entity, PoseStack matrices, ModelDrawSource consumers,
                                   int light) {
        VertexConsumer out = consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
        PrintedModelRenderer.box(matrices, out, 1 / 16F, 0, 1 / 16F, 15 / 16F, FLOOR, 15 / 16F, FRAME, light);
        // Four walls, two full-length along X and two between them along Z, each topped by the rim.
        for (float[] wall : new float[][] {{LOW, LOW, HIGH, LOW + WALL_WIDTH}, {LOW, HIGH - WALL_WIDTH, HIGH, HIGH},
                {LOW, LOW + WALL_WIDTH, LOW + WALL_WIDTH, HIGH - WALL_WIDTH},
                {HIGH - WALL_WIDTH, LOW + WALL_WIDTH, HIGH, HIGH - WALL_WIDTH}}) {
            PrintedModelRenderer.box(matrices, out, wall[0], FLOOR, wall[1], wall[2], TOP, wall[3], WALL, light);
            PrintedModelRenderer.box(matrices, out, wall[0], TOP, wall[1], wall[2], TOP + 0.5F / 16F, wall[3], RIM,
                    0xF000F0);
        }
    }

    /** A collector that keeps its loot in slots shows a fill as high as the share of taken slots. */
    public static void contents(LaserPartBlockEntity entity, PoseStack matrices, ModelDrawSource consumers) {
        if (!(entity instanceof Container container) || container.getContainerSize() == 0) return;
        int taken = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) taken++;
        }
        if (taken == 0) return;
        float height = (TOP - FLOOR - 1 / 16F) * taken / container.getContainerSize();
        // Lit like the rim so the load reads inside the bin's shadow.
        PrintedModelRenderer.box(matrices, consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE)),
                LOW + WALL_WIDTH, FLOOR, LOW + WALL_WIDTH, HIGH - WALL_WIDTH, FLOOR + height, HIGH - WALL_WIDTH,
                FILL, 0xF000F0);
    }

    private LootCollectorModel() {
    }
}
