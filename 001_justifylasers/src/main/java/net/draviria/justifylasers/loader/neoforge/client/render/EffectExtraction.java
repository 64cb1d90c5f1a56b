/*
 * Keeps a stack of render origins in the static active field. Constructing an instance pushes it
 * and close pops back to its parent, so nested try-with-resources blocks restore the outer origin;
 * closes must happen in reverse order of construction. While an origin is active, pose prepends a
 * translation by that origin and view returns the camera's rotation-only view matrix; otherwise
 * pose copies the matrix unchanged and view copies the current model-view matrix.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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

    static Matrix4f pose(Matrix4f local) {
        return active == null
            ? new Matrix4f(local)
            : new Matrix4f().translation(
                    (float) active.origin.x,
                    (float) active.origin.y,
                    (float) active.origin.z
                ).mul(local);
    }

    static Matrix4f view() {
        return active == null
            ? RenderSystem.getModelViewMatrixCopy()
            : new Matrix4f(Minecraft.getInstance().gameRenderer.gameRenderState()
                .levelRenderState.cameraRenderState.viewRotationMatrix);
    }

    @Override
    public void close() {
        active = parent;
    }
}
