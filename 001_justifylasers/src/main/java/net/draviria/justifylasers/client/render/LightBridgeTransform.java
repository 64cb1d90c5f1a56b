package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.bridge.LightBridgeSpan;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Places the enhanced renderer's unit mesh on a span: mesh X runs across the sheet, Y along its
 * normal in the span's height units and Z along its direction, from the span's start at height 0.
 * The translation is camera-relative to keep float precision.
 *
 * @param across the span's across vector; its length is the mesh's across scale
 */
public record LightBridgeTransform(Vec3 across, Matrix4f matrix) {
  public static LightBridgeTransform of(LightBridgeSpan span, Vec3 camera) {
    Vec3 across = span.across();
    Vec3 normal = span.normal();
    Vec3 along = span.direction();
    Vec3 origin = span.point(0, 0, 0).subtract(camera);
    // JOML takes columns: mesh X maps to across, Y to the normal and Z to the direction.
    return new LightBridgeTransform(across, new Matrix4f(
        (float) across.x, (float) across.y, (float) across.z, 0,
        (float) normal.x, (float) normal.y, (float) normal.z, 0,
        (float) along.x, (float) along.y, (float) along.z, 0,
        (float) origin.x, (float) origin.y, (float) origin.z, 1));
  }
}
