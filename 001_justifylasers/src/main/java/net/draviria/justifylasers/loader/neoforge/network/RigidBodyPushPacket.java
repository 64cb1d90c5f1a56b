/*
 * Sends a horizontal push as two floats, x then z. apply forwards it to RigidBodyContact.request
 * for the sending player.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyContact;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record RigidBodyPushPacket(float x, float z) {
    public static final Identifier ID = JustifyLasers.id("body_push");

    /**
     * Reads x before z, the same order write emits them.
     */
    public RigidBodyPushPacket(FriendlyByteBuf buffer) {
        this(buffer.readFloat(), buffer.readFloat());
    }

    /** Writes to the provided buffer. */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeFloat(x);
        buffer.writeFloat(z);
    }

    /** Requests a horizontal push of rigid bodies touching the player. */
    public void apply(Player player) {
        // The vertical component is always zero here; only x and z come from the wire.
        RigidBodyContact.request(player, new Vec3(x, 0.0, z));
    }
}
