/*
 * Keeps a static stack of extraction origins that switches effect matrices to world space.
 * Constructing an instance pushes it and close restores the previous one, so instances must be
 * closed in reverse order, as try-with-resources does.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class EffectExtraction implements AutoCloseable {
    private static EffectExtraction active;
    private final EffectExtraction parent;
    private final Vec3 origin;

    EffectExtraction(Vec3 origin) {
        this.origin = origin;
        parent = active;
        active = this;
    }

    /**
     * With an origin active, the result is translation times model, so model-space points are
     * transformed first and then shifted by the origin.
     */
    static Matrix4f pose(Matrix4f model) {
        return active == null ? new Matrix4f(model)
                : new Matrix4f().translation((float) active.origin.x, (float) active.origin.y, (float) active.origin.z)
                        .mul(model);
    }

    static Matrix4f view() {
        return active == null ? RenderSystem.getModelViewMatrixCopy()
                : new Matrix4f(Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState.viewRotationMatrix);
    }

    @Override
    public void close() {
        active = parent;
    }
}
