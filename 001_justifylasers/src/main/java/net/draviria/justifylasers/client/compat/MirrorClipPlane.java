package net.draviria.justifylasers.client.compat;

import net.draviria.justifylasers.client.render.EffectProgram;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * The clip-space plane that cuts geometry behind a mirror or portal while its view is drawn with
 * shaders. Points where the plane's dot product is negative are cut; with no plane set, the plane
 * (0, 0, 0, 1) keeps everything in front of the camera.
 */
public final class MirrorClipPlane {
    private static final Vector4fc NONE = new Vector4f(0, 0, 0, 1);
    private static final Vector4f PLANE = new Vector4f(NONE);

    public static void set(Vector4fc plane) {
        PLANE.set(plane);
    }

    public static void clear() {
        PLANE.set(NONE);
    }

    /** Gives an effect program's ClipPlane uniform the current plane; a program without one is skipped. */
    public static void uniform(EffectProgram.Uniform uniform) {
        if (uniform != null) uniform.set(PLANE);
    }

    /**
     * One Iris program's ClipPlane uniform, looked up once per program and given the current plane
     * each time Iris updates that program's uniforms (PortalPassUniformMixin).
     */
    public static final class ProgramBinding {
        private int program = -1;
        private int location = -1;

        public void bind() {
            int current = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            if (current != program) {
                program = current;
                location = current == 0 ? -1 : GL20.glGetUniformLocation(current, "ClipPlane");
            }
            if (location >= 0) GL20.glUniform4f(location, PLANE.x, PLANE.y, PLANE.z, PLANE.w);
        }
    }

    private MirrorClipPlane() {
    }
}
