/*
 * Carries a client's claimed portal crossing to the server, which checks it and then replays the
 * crossing for the sending player. The claim holds the portal owner and colour flag, a start
 * position, a movement, a velocity and the look angles. apply returns without effect on the first
 * failed check. Otherwise it briefly moves the player to the claimed start and runs
 * PortalTraversal.cross. If that fails, the player's earlier position, rotation and velocity are
 * put back.
 */
package net.draviria.justifylasers.network;

import java.util.UUID;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.gel.GelServerMotion;
import net.draviria.justifylasers.portal.PortalAperture;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record PortalTransitPacket(UUID owner, boolean orange, Vec3 start, Vec3 movement, Vec3 velocity, float yaw, float pitch) {
	public static final Identifier ID = JustifyLasers.id("portal_transit");
	/**
	 * Reads fields in exactly the order write emits them, so any change to one must be mirrored in
	 * the other.
	 */
	public PortalTransitPacket(FriendlyByteBuf b) { this(b.readUUID(), b.readBoolean(), vector(b), vector(b), vector(b), b.readFloat(), b.readFloat()); }
	private static Vec3 vector(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
	private static void vector(FriendlyByteBuf b, Vec3 value) { b.writeDouble(value.x); b.writeDouble(value.y); b.writeDouble(value.z); }
	public void write(FriendlyByteBuf b) { b.writeUUID(owner); b.writeBoolean(orange); vector(b, start); vector(b, movement); vector(b, velocity); b.writeFloat(yaw); b.writeFloat(pitch); }
	/**
	 * The start must lie within 1.5 blocks of the player (squared 2.25). A movement or velocity
	 * longer than 8 blocks (squared above 64) counts as high and must pass
	 * GelServerMotion.authorizePortal. The first link matching owner and colour is used. The box
	 * shifted to start and swept along movement must give a finite aperture fraction. Its centre
	 * must be no more than 0.05 behind the entry and at most 8 + 1.5 ahead, or movement length +
	 * 1.5 when high. For example, movement (6,0,6) is high and allows up to about 10 blocks.
	 */
	public void apply(Player player) { if (!(player instanceof ServerPlayer sender) || !player.isAlive() || player.isSpectator() || player.isPassenger() || player.isVehicle() || !Double.isFinite(start.lengthSqr()) || !Double.isFinite(movement.lengthSqr()) || !Double.isFinite(velocity.lengthSqr()) || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F || player.position().distanceToSqr(start) > 2.25D) return; boolean high = movement.lengthSqr() > 64.0D || velocity.lengthSqr() > 64.0D; if (high && !GelServerMotion.authorizePortal(sender, start, movement, velocity)) return; var link = PortalNetwork.links(player.level()).stream().filter(value -> value.owner().equals(owner) && value.orange() == orange).findFirst().orElse(null); if (link == null || !PortalNetwork.ready(player.level(), link)) return; if (!Double.isFinite(PortalAperture.fraction(link.entry(), player.getBoundingBox().move(start.subtract(player.position())), movement))) return; double side = link.entry().distance(player.getBoundingBox().getCenter()); if (side < -0.05D || side > (high ? movement.length() : 8.0D) + 1.5D) return; Vec3 oldPosition = player.position(); Vec3 oldVelocity = player.getDeltaMovement(); float oldYaw = player.getYRot(); float oldPitch = player.getXRot(); player.setPos(start); player.setYRot(yaw); player.setXRot(pitch); player.setDeltaMovement(velocity); if (!PortalTraversal.cross(sender, MoverType.SELF, movement, link, false)) {
		// Undoes the temporary pose set for the attempt so a rejected crossing leaves the server
		// state unchanged.
		player.setPos(oldPosition); player.setYRot(oldYaw); player.setXRot(oldPitch); player.setDeltaMovement(oldVelocity);
		// Sends the restored pose so the client drops its predicted crossing.
		sender.connection.teleport(oldPosition.x, oldPosition.y, oldPosition.z, oldYaw, oldPitch);
		return;
	} if (high) { GelServerMotion.crossedPortal(sender); ((GelServerMotion.Carrier) sender.connection).justifylasers$finishPredictedPortal(); return; } Vec3 destination = sender.getDeltaMovement(); sender.connection.teleport(new PositionMoveRotation(Vec3.ZERO, Vec3.ZERO, 0, 0), Relative.ALL); sender.setDeltaMovement(destination); }
}
