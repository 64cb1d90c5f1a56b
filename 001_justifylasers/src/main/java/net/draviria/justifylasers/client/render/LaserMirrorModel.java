package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.minecraft.core.Direction;

/**
 * A mirror plate on its backing. Like every optic model it is built in sixteenths about the block
 * centre with its front toward -z, and drawn turned to the block's facing.
 */
final class LaserMirrorModel {
    private static final Map<Direction, OpticalComponentMesh> MESHES = facings("laser_mirror", mirror());

    static void render(LaserOpticBlockEntity entity, PoseStack matrices, ModelDrawSource consumers, int light) {
        draw(MESHES, entity, matrices, consumers, light);
    }

    private static OpticalComponentMesh mirror() {
        var mirror = new OpticalComponentMesh.Builder("laser_mirror");
        mirror.solid("frame", -7, -7, 5, 7, 7, 8);
        mirror.panel("mirror", false, -6, -6, 6, 6, 4.9);
        return mirror.build();
    }

    /** The model turned once for each direction, so its front points along that direction. */
    static Map<Direction, OpticalComponentMesh> facings(String kind, OpticalComponentMesh model) {
        Map<Direction, OpticalComponentMesh> meshes = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            var turned = new OpticalComponentMesh.Builder(kind);
            turned.add(model, side);
            meshes.put(side, turned.build());
        }
        return meshes;
    }

    static void draw(Map<Direction, OpticalComponentMesh> meshes, LaserOpticBlockEntity entity,
                     PoseStack matrices, ModelDrawSource consumers, int light) {
        meshes.get(entity.getBlockState().getValue(LaserOpticBlock.FACING))
                .render(matrices, consumers, light, 0xFFFFFF, false, false);
    }

    private LaserMirrorModel() {
    }
}
