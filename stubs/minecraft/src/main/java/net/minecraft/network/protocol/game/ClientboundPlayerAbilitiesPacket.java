// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** What the player's game mode lets it do, as the server set it. */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean flying, boolean canFly, boolean instabuild)
        implements Packet<ClientGamePacketListener> {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.invulnerable, abilities.flying, abilities.mayfly, abilities.instabuild);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerAbilities(this);
    }
}
