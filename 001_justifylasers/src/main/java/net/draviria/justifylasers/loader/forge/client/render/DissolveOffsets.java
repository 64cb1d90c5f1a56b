/*
 * Packs each dissolve body's previous and current offset into a COUNT×2 RGBA32F GL texture, one
 * column per body index. The texture is created on the first upload and overwritten in place on
 * later uploads. close deletes it.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;

import net.draviria.justifylasers.loader.forge.fizzler.DissolveBody;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class DissolveOffsets implements AutoCloseable {
    static final int COUNT = DissolveFragments.BODIES;
    /**
     * 0 means no texture yet. close resets it to 0, so a later upload creates a new one.
     */
    private int texture;

    int texture() {
        return texture;
    }

    void upload(DissolveBody[] bodies) {
        // Saves the active unit and the unit-0 binding so the finally block can restore the
        // caller's GL state.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int binding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 128 bodies × 2 rows × 4 channels = 1024 floats, 4 KB taken from the thread's
            // MemoryStack.
            FloatBuffer data = stack.mallocFloat(COUNT * 2 * 4);
            // row 0 holds the previous offsets, row 1 the current ones
            for (int row = 0; row < 2; row++)
                for (DissolveBody body : bodies) {
                    // Null slots write a zero offset. The fourth channel is always 0.
                    Vec3 v = body == null ? Vec3.ZERO : row == 0 ? body.previous() : body.offset();
                    data.put((float) v.x).put((float) v.y).put((float) v.z).put(0);
                }
            // Without flip, position would sit at the end of the buffer and GL would read nothing.
            data.flip();
            if (texture == 0) {
                texture = GL11.glGenTextures();
                RenderSystem.bindTexture(texture);
                // Nearest filtering with edge clamping makes each lookup return one body's exact
                // value, never a blend of neighbouring bodies.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Allocates the storage once. Later uploads rewrite it through glTexSubImage2D at
                // the same size.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, COUNT, 2, 0, GL11.GL_RGBA, GL11.GL_FLOAT, data);
            } else {
                RenderSystem.bindTexture(texture);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, COUNT, 2, GL11.GL_RGBA, GL11.GL_FLOAT, data);
            }
        } finally {
            RenderSystem.bindTexture(binding);
            RenderSystem.activeTexture(active);
        }
    }

    @Override
    public void close() {
        if (texture != 0) {
            RenderSystem.deleteTexture(texture);
            texture = 0;
        }
    }
}
