/*
 * Keeps clients in step with each player's character. Each time the server entity runs
 * sendChanges, it compares the player's current character with the last value it broadcast, and on
 * a difference it sends a PlayerCharacterStatePayload to tracking players and to the player. When
 * a new observer pairs with the entity, that observer receives the current state directly, whether
 * or not it has changed.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.character.PlayerCharacter;
import net.draviria.justifylasers.network.PlayerCharacterStatePayload;
import net.minecraft.network.protocol.Packet;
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

/** Sends character changes to tracking observers and the player's self-pair. */
@Mixin(ServerEntity.class)
abstract class PlayerCharacterTrackingMixin {
    @Shadow @Final private Entity entity;
    @Shadow @Final private ServerEntity.Synchronizer synchronizer;
    /**
     * Kept per ServerEntity and starting at -1, so the first sendChanges broadcasts unless the
     * character is -1.
     */
    @Unique private int justify$lastCharacter = -1;

    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void characterChanges(CallbackInfo ci) {
        if (this.entity instanceof Player player) {
            var character = ((PlayerCharacter) player).justifyCharacter();
            // The stored value is updated before sending, so a given value is broadcast once, not
            // on every tick.
            if (character != this.justify$lastCharacter) {
                this.justify$lastCharacter = character;
                this.synchronizer.sendToTrackingPlayersAndSelf((Packet<?>) new ClientboundCustomPayloadPacket(
                    new PlayerCharacterStatePayload(player)));
            }
        }
    }

    @Inject(method = "addPairing", at = @At("TAIL"))
    private void characterPairing(ServerPlayer player, CallbackInfo ci) {
        if (this.entity instanceof Player owner) {
            // Sent only to the newly paired observer, without touching justify$lastCharacter, so
            // players who arrive later still learn the state.
            player.connection.send((Packet<?>) new ClientboundCustomPayloadPacket(
                new PlayerCharacterStatePayload(owner)));
        }
    }
}
