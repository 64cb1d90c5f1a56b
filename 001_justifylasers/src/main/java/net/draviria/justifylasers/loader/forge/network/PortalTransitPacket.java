/*
 * Replays a client's portal crossing on the server. The buffer constructor reads fields in the
 * order write emits them: owner UUID, colour flag, start, movement and velocity as three doubles
 * each, then yaw and pitch. apply screens the input, finds the matching link, puts the player into
 * the client's reported pose and lets PortalTraversal.cross decide, undoing the pose if it
 * refuses.
 */
package net.draviria.justifylasers.loader.forge.network;

import java.util.EnumSet;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.gel.GelServerMotion;
import net.draviria.justifylasers.loader.forge.portal.PortalAperture;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Client request to move the player through a portal link. */
public record PortalTransitPacket(UUID owner, boolean orange, Vec3 start, Vec3 movement, Vec3 velocity, float yaw, float pitch) {
    public static final ResourceLocation ID = JustifyLasers.id("portal_transit");

    public PortalTransitPacket(FriendlyByteBuf buf) {
        this(buf.readUUID(), buf.readBoolean(), vector(buf), vector(buf), vector(buf), buf.readFloat(), buf.readFloat());
    }

    private static Vec3 vector(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void vector(FriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.x);
        buf.writeDouble(value.y);
        buf.writeDouble(value.z);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeUUID(owner);
        buf.writeBoolean(orange);
        vector(buf, start);
        vector(buf, movement);
        vector(buf, velocity);
        buf.writeFloat(yaw);
        buf.writeFloat(pitch);
    }

    public void apply(Player player) {
        // Any failed check drops the request silently. Requiring a finite lengthSqr rules out NaN
        // or infinite components. The last test caps the gap between start and the server position
        // at 1.5 blocks, since 4.0 * 0.5625 = 2.25: a gap of 1.4 (squared 1.96) passes and a gap
        // of 1.6 (squared 2.56) fails.
        if (!(player instanceof ServerPlayer server) || !player.isAlive()
                || player.isSpectator() || player.isPassenger() || player.isVehicle()
                || !Double.isFinite(start.lengthSqr()) || !Double.isFinite(movement.lengthSqr())
                || !Double.isFinite(velocity.lengthSqr()) || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || Math.abs(pitch) > 90.0F || player.position().distanceToSqr(start) > 4.0 * 0.5625) {
            return;
        }
        // A squared length above 64 means more than 8 blocks in one step, and such moves must be
        // authorized by GelServerMotion first.
        boolean predicted = movement.lengthSqr() > 64 || velocity.lengthSqr() > 64;
        if (predicted && !GelServerMotion.authorizePortal(server, start, movement, velocity)) return;
        // Takes the first link whose owner and colour both match.
        var link = PortalNetwork.links(player.level()).stream()
                .filter(value -> value.owner().equals(owner) && value.orange() == orange).findFirst().orElse(null);
        if (link == null || !PortalNetwork.ready(player.level(), link)) return;
        if (!Double.isFinite(PortalAperture.fraction(link.entry(), player.getBoundingBox().move(start.subtract(player.position())), movement))) return;
        double distance = link.entry().distance(player.getBoundingBox().getCenter());
        // Allowed centre distances run from -0.05 up to the reach plus 1.5. That gives 9.5 for
        // ordinary moves, or 13.5 for a predicted movement of length 12.
        if (distance < -0.05 || distance > (predicted ? movement.length() : 8) + 1.5) return;
        Vec3 before = player.position();
        Vec3 oldVelocity = player.getDeltaMovement();
        float oldYaw = player.getYRot(), oldPitch = player.getXRot();
        player.setPos(start);
        player.setYRot(yaw);
        player.setXRot(pitch);
        player.setDeltaMovement(velocity);
        // If the crossing is refused, every field set above is restored and the client is snapped
        // back to the saved pose.
        if (!PortalTraversal.cross(server, MoverType.SELF, movement, link, false)) {
            player.setPos(before);
            player.setYRot(oldYaw);
            player.setXRot(oldPitch);
            player.setDeltaMovement(oldVelocity);
            server.connection.teleport(before.x, before.y, before.z, oldYaw, oldPitch);
            return;
        }
        // Predicted crossings finish through GelServerMotion and the connection instead of through
        // a teleport.
        if (predicted) {
            GelServerMotion.crossedPortal(server);
            ((GelServerMotion.Carrier) server.connection).justifylasers$finishPredictedPortal();
            return;
        }
        // Sending the current pose with every axis marked relative gives the client zero offsets.
        // The client keeps its own pose while the server syncs.
        server.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(),
                EnumSet.allOf(RelativeMovement.class));
    }
}
