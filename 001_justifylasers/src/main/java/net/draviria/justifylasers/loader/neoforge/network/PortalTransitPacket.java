/*
 * Carries a client's predicted portal crossing to the server, where apply checks it and then
 * either replays the crossing through PortalTraversal or puts the player back where they were. On
 * the wire come the owner UUID and the orange flag, then the start, movement and velocity vectors
 * as three doubles each, then yaw and pitch as floats. The reading constructor and write must keep
 * that order in step. Before moving the player, apply rejects bad player states and bad values,
 * then looks up the owner's portal link of the named colour.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.gel.GelServerMotion;
import net.draviria.justifylasers.loader.neoforge.portal.PortalAperture;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record PortalTransitPacket(UUID owner, boolean orange, Vec3 start,
                                  Vec3 movement, Vec3 velocity, float yaw, float pitch) {
    /**
     * Shared with PortalTransitPayload, whose payload Type is built from this identifier.
     */
    public static final Identifier ID = JustifyLasers.id("portal_transit");

    /** Reads the packet from the wire representation. */
    public PortalTransitPacket(final FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three vector calls read
        // start, movement and velocity in the order write emits them.
        this(buf.readUUID(), buf.readBoolean(), vector(buf), vector(buf),
                vector(buf), buf.readFloat(), buf.readFloat());
    }

    /** Loads this vector from the wire payload. */
    private static Vec3 vector(final FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /** Writes this vector to the wire payload. */
    private static void vector(final FriendlyByteBuf buf, final Vec3 value) {
        buf.writeDouble(value.x);
        buf.writeDouble(value.y);
        buf.writeDouble(value.z);
    }

    /** Writes the packet to the wire representation. */
    public void write(final FriendlyByteBuf buf) {
        buf.writeUUID(this.owner);
        buf.writeBoolean(this.orange);
        vector(buf, this.start);
        vector(buf, this.movement);
        vector(buf, this.velocity);
        buf.writeFloat(this.yaw);
        buf.writeFloat(this.pitch);
    }

    /** Validates the client-predicted portal crossing and applies it, or rolls the player back. */
    public void apply(final Player player) {
        // The last test compares squared distance, so 2.25 lets the claimed start sit at most 1.5
        // blocks from the server position. Every rejection returns silently, with no rollback
        // teleport.
        if (!(player instanceof ServerPlayer server) || !player.isAlive()
                || player.isSpectator() || player.isPassenger()
                || player.isVehicle()
                || !Double.isFinite(this.start.lengthSqr())
                || !Double.isFinite(this.movement.lengthSqr())
                || !Double.isFinite(this.velocity.lengthSqr())
                || !Float.isFinite(this.yaw)
                || !Float.isFinite(this.pitch) || Math.abs(this.pitch) > 90.0F
                || player.position().distanceToSqr(this.start) > 2.25) return;
        // A squared length above 64 means more than 8 blocks in one step. Such moves must also
        // pass GelServerMotion.authorizePortal.
        final boolean highSpeed = this.movement.lengthSqr() > 64.0
                || this.velocity.lengthSqr() > 64.0;
        if (highSpeed && !GelServerMotion.authorizePortal(server,
                this.start, this.movement, this.velocity)) return;
        // Takes the first link whose owner and colour both match. It is null when none does, which
        // the next check rejects.
        final var link = PortalNetwork.links(player.level()).stream()
                .filter(value -> value.owner().equals(this.owner)
                        && value.orange() == this.orange)
                .findFirst().orElse(null);
        if (link == null || !PortalNetwork.ready(player.level(), link)) return;
        // Shifts the server-side box so that it sits at the client's claimed start before testing
        // it against the portal aperture.
        final AABB box = player.getBoundingBox().move(
                this.start.subtract(player.position()));
        if (!Double.isFinite(PortalAperture.fraction(link.entry(), box, this.movement))) return;
        // This is measured from the server-side box centre, not from the start. With a high-speed
        // movement of length 12, the allowed range is -0.05 to 13.5; otherwise the upper limit is
        // 9.5.
        final double along = link.entry().distance(player.getBoundingBox().getCenter());
        if (along < -0.05 || along > (highSpeed ? this.movement.length() : 8.0) + 1.5) return;
        // Saved so the else branch can restore position, look and velocity if the crossing fails.
        final Vec3 oldPosition = player.position();
        final Vec3 oldVelocity = player.getDeltaMovement();
        final var oldLookY = player.getYRot();
        final var oldLookX = player.getXRot();
        // Adopts the client's start, look and velocity so that PortalTraversal.cross runs from the
        // same state the client predicted.
        player.setPos(this.start);
        player.setYRot(this.yaw);
        player.setXRot(this.pitch);
        player.setDeltaMovement(this.velocity);
        if (PortalTraversal.cross(server, MoverType.SELF, this.movement,
                link, false)) {
            // Fast crossings hand off to GelServerMotion and the connection's predicted-portal
            // finish, then return without the sync teleport below.
            if (highSpeed) {
                GelServerMotion.crossedPortal(server);
                ((GelServerMotion.Carrier) server.connection)
                        .justifylasers$finishPredictedPortal();
                return;
            }
            // The teleport uses zero offsets with every component relative, so it resyncs the
            // client without moving the player. Velocity is read before it and written back after
            // it to keep the post-crossing value.
            final Vec3 oldVelocity2 = server.getDeltaMovement();
            server.connection.teleport(new PositionMoveRotation(
                    Vec3.ZERO, Vec3.ZERO, 0.0F, 0.0F), Relative.ALL);
            server.setDeltaMovement(oldVelocity2);
        } else {
            // A failed crossing restores every saved value, then teleports the client back to the
            // old position and look.
            player.setPos(oldPosition);
            player.setYRot(oldLookY);
            player.setXRot(oldLookX);
            player.setDeltaMovement(oldVelocity);
            server.connection.teleport(oldPosition.x, oldPosition.y,
                    oldPosition.z, oldLookY, oldLookX);
        }
    }
}
