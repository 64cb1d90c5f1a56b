// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler: only the members the program calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Moves an entity towards the positions a server sends; the program subclasses it with its own target. */
public class InterpolationHandler {
    protected final Entity entity;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    public void interpolateTo(Vec3 pos, float yRot, float xRot) {
        entity.setPos(pos);
        entity.setYRot(yRot);
        entity.setXRot(xRot);
    }

    public Vec3 position() { return entity.position(); }

    public float yRot() { return entity.getYRot(); }

    public float xRot() { return entity.getXRot(); }

    public boolean hasActiveInterpolation() { return false; }

    public void cancel() {
    }
}
