/*
 * After the server handles an arm-swing packet in handleAnimate, forwards the connection's player
 * and the swinging hand to SaberCombat.swing.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.laser.SaberCombat;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes handled arm swings on to saber combat. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class SaberSwingMixin {
    /**
     * Shadowed so that the swing is credited to the player who owns this connection.
     */
    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleAnimate", at = @At("TAIL"))
    private void justifylasers$saberSwing(ServerboundSwingPacket packet, CallbackInfo callback) {
        // A TAIL injection runs only when handleAnimate reaches its final return, so any early
        // return in that method skips saber handling.
        SaberCombat.swing(this.player, packet.getHand());
    }
}
