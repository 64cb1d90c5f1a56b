/*
 * Loosens the server's player movement check so gel-driven motion can pass, keeping one allowance
 * state per connection. In handleMovePlayer the squared movement lengths are replaced by the
 * allowance result, and a move the state reports as blocked is cancelled with a teleport back.
 * When the handler returns, the state is told about the packet. At the start of each connection
 * tick, a validated gel lift clears the flags vanilla uses to detect floating players. The
 * listener also finishes a client-predicted portal transition.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.gel.GelServerMotion;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GelServerMovementMixin implements GelServerMotion.Carrier {
    @Shadow public ServerPlayer player;
    @Shadow private double firstGoodX, firstGoodY, firstGoodZ;
    @Shadow private boolean clientIsFloating;
    @Shadow private int aboveGroundTickCount;
    @Shadow private Vec3 awaitingPositionFromClient;
    @Shadow private int awaitingTeleport;

    /**
     * Created once with the listener and final, so the state lasts exactly as long as this
     * connection's listener.
     */
    @Unique private final GelServerMotion.State justifylasers$gelAllowance =
            new GelServerMotion.State();

    @Override
    public GelServerMotion.State justifylasers$gelAllowance() {
        return justifylasers$gelAllowance;
    }

    @Override
    public void justifylasers$finishPredictedPortal() {
        // Acts only while a teleport confirmation is pending. The teleport id is advanced,
        // wrapping to 0 once it reaches 2,147,483,646 so it stays below Integer.MAX_VALUE, and the
        // pending position is cleared. A dimension change in progress is then marked finished.
        if (awaitingPositionFromClient != null) {
            awaitingTeleport = awaitingTeleport >= 2_147_483_646 ? 0
                    : awaitingTeleport + 1;
            awaitingPositionFromClient = null;
            if (player.isChangingDimension()) player.hasChangedDimension();
        }
        // Runs whether or not a teleport was pending, so the listener's tracked position is reset
        // to the player's current position.
        player.connection.resetPosition();
    }

    @Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;lengthSqr()D"))
    private double justifylasers$verifiedGelVelocity(Vec3 movement,
                                                     ServerboundMovePlayerPacket packet) {
        // The packet getters fall back to the player's current coordinates when the packet carries
        // no position, so predicted is the claimed destination. firstGood is where the player
        // stood when handling began. This redirect has no ordinal, so it replaces every lengthSqr
        // call in handleMovePlayer and receives vanilla's squared length to pass through or
        // change.
        Vec3 predicted = new Vec3(packet.getX(player.getX()), packet.getY(player.getY()),
                packet.getZ(player.getZ()));
        return GelServerMotion.allowance(justifylasers$gelAllowance, player, predicted,
                new Vec3(firstGoodX, firstGoodY, firstGoodZ), movement.lengthSqr());
    }

    @Inject(
            method = "handleMovePlayer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"),
            cancellable = true
    )
    private void justifylasers$rejectObstructedGelStep(ServerboundMovePlayerPacket packet,
                                                       CallbackInfo ci) {
        // Runs just before the server applies the move. A blocked step snaps the player back to
        // their current server position and rotation, and the rest of the handler is skipped.
        if (GelServerMotion.blocked(justifylasers$gelAllowance)) {
            player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot());
            ci.cancel();
        }
    }

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void justifylasers$acceptedGelMovement(ServerboundMovePlayerPacket packet,
                                                   CallbackInfo ci) {
        // Fires at each return of the original handler, so the state is updated after vanilla has
        // finished with the packet.
        GelServerMotion.accepted(justifylasers$gelAllowance, player);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void justifylasers$verifiedGelLift(CallbackInfo ci) {
        // Clearing the floating flag and the airborne tick count stops vanilla's flying check from
        // accumulating while a validated gel lift carries the player.
        if (GelServerMotion.validatedLift(justifylasers$gelAllowance, player)) {
            clientIsFloating = false;
            aboveGroundTickCount = 0;
        }
    }
}
