/*
 * Sends two floats, x and z, which apply passes to RigidBodyContact.request for the player as a
 * vector with zero y.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.physics.RigidBodyContact;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record RigidBodyPushPacket(float x, float z) {
	public static final Identifier ID = JustifyLasers.id("body_push");
	public RigidBodyPushPacket(FriendlyByteBuf b) { this(b.readFloat(), b.readFloat()); }
	public void write(FriendlyByteBuf b) { b.writeFloat(x); b.writeFloat(z); }
	public void apply(Player player) { RigidBodyContact.request(player, new Vec3(x, 0, z)); }
}
