// Stand-in for the game's own world start, as the launcher does it: hands the client the integrated server that the launcher ticks.
package net.fabricmc.fabric.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface SingleplayerServerAccess {
    @Accessor("singleplayerServer")
    void setSingleplayerServer(IntegratedServer server);
}
