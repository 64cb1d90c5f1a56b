// Stand-in for Minecraft's net.minecraft.world.entity.PositionMoveRotation: only the members the program calls.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /** The change applied to the current values: each part named in relatives adds to the current one, the others replace it. */
    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change,
            Set<Relative> relatives) {
        Vec3 p = change.position, d = change.deltaMovement;
        return new PositionMoveRotation(
            new Vec3(relatives.contains(Relative.X) ? current.position.x + p.x : p.x,
                relatives.contains(Relative.Y) ? current.position.y + p.y : p.y,
                relatives.contains(Relative.Z) ? current.position.z + p.z : p.z),
            new Vec3(relatives.contains(Relative.DELTA_X) ? current.deltaMovement.x + d.x : d.x,
                relatives.contains(Relative.DELTA_Y) ? current.deltaMovement.y + d.y : d.y,
                relatives.contains(Relative.DELTA_Z) ? current.deltaMovement.z + d.z : d.z),
            relatives.contains(Relative.Y_ROT) ? current.yRot + change.yRot : change.yRot,
            relatives.contains(Relative.X_ROT) ? current.xRot + change.xRot : change.xRot);
    }
}
