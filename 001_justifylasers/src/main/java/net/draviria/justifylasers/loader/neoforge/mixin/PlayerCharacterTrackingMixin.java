/*
 * Keeps clients informed of each player's selected character. On each sendChanges tick the server
 * entity compares the player's current selection with the last one it sent. It broadcasts a
 * PlayerCharacterStatePayload only when the two differ. When a new observer starts tracking the
 * player, the current state is sent to that observer alone, since change-based updates would never
 * resend it.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.character.PlayerCharacter;
import net.draviria.justifylasers.loader.neoforge.network.PlayerCharacterStatePayload;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerEntity.class)
abstract class PlayerCharacterTrackingMixin {
    @Shadow
    @Final
    private Entity entity;
    @Shadow
    @Final
    private ServerEntity.Synchronizer synchronizer;

    /**
     * Per tracked entity; -1 is the starting value, so the first tick sends unless the selection
     * itself is -1.
     */
    @Unique
    private int justify$lastCharacter = -1;

    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void characterChanges(CallbackInfo ci) {
        if (this.entity instanceof Player player) {
            // Assumes every Player implements PlayerCharacter; the cast throws otherwise.
            int selected = ((PlayerCharacter) player).justifyCharacter();
            // Example: cached -1, selection 2, so send and cache 2; on later ticks 2 equals 2 and
            // nothing is sent until the selection changes.
            if (selected != this.justify$lastCharacter) {
                this.justify$lastCharacter = selected;
                // Goes to every player tracking this entity and to the player itself.
                this.synchronizer.sendToTrackingPlayersAndSelf(new ClientboundCustomPayloadPacket(new PlayerCharacterStatePayload(player)));
            }
        }
    }

    @Inject(method = "addPairing", at = @At("TAIL"))
    private void characterPairing(ServerPlayer observer, CallbackInfo ci) {
        if (this.entity instanceof Player player) {
            // Sent at TAIL so that it follows vanilla's pairing packets for this observer.
            observer.connection.send(new ClientboundCustomPayloadPacket(new PlayerCharacterStatePayload(player)));
        }
    }
}
