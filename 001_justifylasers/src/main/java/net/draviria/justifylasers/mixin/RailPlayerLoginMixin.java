/*
 * After PlayerList.placeNewPlayer completes, and only when JustifyApi.portals() is true, calls
 * RailNetwork.wakeNear once for each player in each server level, including the player who just
 * joined.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.mover.RailNetwork;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After a player joins, wakes saved rail decks near every online player. */
@Mixin(PlayerList.class)
abstract class RailPlayerLoginMixin {
    @Shadow @Final private MinecraftServer server;

    @Inject(method = "placeNewPlayer", at = @At("TAIL"))
    private void wakeSavedDeck(CallbackInfo ci) {
        // When portals() returns false, nothing is woken at all.
        if (!JustifyApi.portals()) return;
        // Every online player in all levels is visited, not just the player joining, so each login
        // costs one wakeNear call per online player.
        for (ServerLevel level : this.server.getAllLevels()) {
            for (ServerPlayer player : level.players()) RailNetwork.wakeNear(player);
        }
    }
}
