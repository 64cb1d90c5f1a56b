/*
 * Connects the mod's client side to the Fabric networking and event APIs, and keeps no state of
 * its own. initialize sets the saber state receiver first. It then registers one handler per
 * server-to-client payload, each of which unwraps the payload and passes it on. It also hooks
 * tooltips, logout cleanup and the end of each client tick, and finishes with ClientModules. The
 * static send methods go the other way: each wraps a client packet in its payload and sends it to
 * the server.
 */
package net.draviria.justifylasers.platform;

import java.util.List;

import net.draviria.justifylasers.api.ClientModules;
import net.draviria.justifylasers.client.JustifyLasersClient;
import net.draviria.justifylasers.client.SaberFencingClient;
import net.draviria.justifylasers.client.SaberTooltips;
import net.draviria.justifylasers.config.LaserConfig;
import net.draviria.justifylasers.industry.IndustryRecipe;
import net.draviria.justifylasers.network.AntlinePreviewPayload;
import net.draviria.justifylasers.network.ChamberMusicPayload;
import net.draviria.justifylasers.network.ChamberRunPayload;
import net.draviria.justifylasers.network.ConfiguratorModePacket;
import net.draviria.justifylasers.network.ConfiguratorModePayload;
import net.draviria.justifylasers.network.FaithLaunchPayload;
import net.draviria.justifylasers.network.FizzlerPayload;
import net.draviria.justifylasers.network.FunnelPayload;
import net.draviria.justifylasers.network.GelInputPacket;
import net.draviria.justifylasers.network.GelInputPayload;
import net.draviria.justifylasers.network.GelPayload;
import net.draviria.justifylasers.network.GunControlPayload;
import net.draviria.justifylasers.network.IndustryRecipesPayload;
import net.draviria.justifylasers.network.LaserGunControlPacket;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.network.LightBridgePayload;
import net.draviria.justifylasers.network.MirrorAimPacket;
import net.draviria.justifylasers.network.MirrorAimPayload;
import net.draviria.justifylasers.network.PlayerCharacterPacket;
import net.draviria.justifylasers.network.PlayerCharacterPayload;
import net.draviria.justifylasers.network.PlayerCharacterStatePayload;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.draviria.justifylasers.network.PortalStatePayload;
import net.draviria.justifylasers.network.PortalTransitPacket;
import net.draviria.justifylasers.network.PortalTransitPayload;
import net.draviria.justifylasers.network.RailWatchPayload;
import net.draviria.justifylasers.network.RigidBodyPushPacket;
import net.draviria.justifylasers.network.RigidBodyPushPayload;
import net.draviria.justifylasers.network.SaberStatePacket;
import net.draviria.justifylasers.network.SaberStatePayload;
import net.draviria.justifylasers.network.SaberTogglePacket;
import net.draviria.justifylasers.network.SaberTogglePayload;
import net.draviria.justifylasers.network.SettingsPayload;
import net.draviria.justifylasers.network.TagControlPacket;
import net.draviria.justifylasers.network.TagControlPayload;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Only static members and a private constructor, so the class is a namespace for wiring rather
 * than an object with state.
 */
public final class ClientPlatform {
    /**
     * Registers client listeners and the receivers of every payload the server sends. Call it
     * once, because each call adds another copy of every listener.
     */
    public static void initialize() {
        // This is assigned before any receiver is registered, so the saber state handler
        // registered below already finds SaberFencingClient.receive in place when a payload
        // arrives.
        SaberStatePacket.receiver = SaberFencingClient::receive;
        // Each server-to-client payload goes to its packet's deliver, which hands it to whatever
        // receiver the client code assigned.
        ClientPlayNetworking.registerGlobalReceiver(AntlinePreviewPayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(ChamberMusicPayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(ChamberRunPayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(FaithLaunchPayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(FizzlerPayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(FunnelPayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(GelPayload.ID, (payload, context) -> payload.packet().deliver());
        // Unlike most handlers here, this payload is not unwrapped into a packet; apply is called
        // on the payload itself, so the recipe update is handled inside the payload class.
        ClientPlayNetworking.registerGlobalReceiver(IndustryRecipesPayload.ID, (payload, context) -> payload.apply());
        ClientPlayNetworking.registerGlobalReceiver(LightBridgePayload.ID, (payload, context) -> payload.packet().deliver());
        // The player character state payload also skips the inner packet and delivers itself, so
        // its handling lives in the payload class rather than in a packet's receiver.
        ClientPlayNetworking.registerGlobalReceiver(PlayerCharacterStatePayload.ID, (payload, context) -> payload.deliver());
        ClientPlayNetworking.registerGlobalReceiver(PortalStatePayload.ID, (payload, context) -> payload.packet().deliver());
        ClientPlayNetworking.registerGlobalReceiver(RailWatchPayload.ID, (payload, context) -> payload.packet().deliver());
        // The saber state handler is registered after the receiver assignment at the top of this
        // method. That order keeps SaberFencingClient the target from the first payload received.
        ClientPlayNetworking.registerGlobalReceiver(SaberStatePayload.ID, (payload, context) -> payload.packet().deliver());
        // The tooltip context and flag arguments are dropped. SaberTooltips.append decides from
        // the stack alone and adds to the same line list the game renders.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> SaberTooltips.append(stack, lines));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // On logout the server-provided config mode is reset and the recipe list is
            // synchronized to empty. Nothing from the server just left stays in effect for the
            // next world or server.
            LaserConfig.resetServerMode();
            IndustryRecipe.synchronizePart(List.of(), 0, 0);
        });
        // Runs after each client tick completes, with the shared client instance.
        ClientTickEvents.END_CLIENT_TICK.register(JustifyLasersClient::tick);
        // Called last, after every built-in receiver and listener above has been registered.
        ClientModules.initialize();
    }

    /**
     * Each sender wraps its packet in the matching payload and sends it from client to server
     * only. A new packet type needs its own payload class here.
     */
    public static void sendSettings(LaserSettingsPacket packet) {
        // The packet and payload names differ here: a LaserSettingsPacket travels inside a
        // SettingsPayload. Search by payload name when tracing the server side.
        ClientPlayNetworking.send(new SettingsPayload(packet));
    }

    public static void sendConfiguratorMode(ConfiguratorModePacket packet) {
        // Wraps the configurator mode change for the server. Nothing here checks the packet, so
        // whatever the caller built is what gets sent.
        ClientPlayNetworking.send(new ConfiguratorModePayload(packet));
    }

    public static void sendMirrorAim(MirrorAimPacket packet) {
        // Sends the mirror aim chosen on the client, which the server receives as a
        // MirrorAimPayload.
        ClientPlayNetworking.send(new MirrorAimPayload(packet));
    }

    public static void sendTagControl(TagControlPacket packet) {
        ClientPlayNetworking.send(new TagControlPayload(packet));
    }

    public static void sendPortalControl(PortalControlPacket packet) {
        // Portal control and portal transit use separate payload types, so the server can tell a
        // control action from a transit report by payload alone.
        ClientPlayNetworking.send(new PortalControlPayload(packet));
    }

    public static void sendPortalTransit(PortalTransitPacket packet) {
        ClientPlayNetworking.send(new PortalTransitPayload(packet));
    }

    public static void sendRigidBodyPush(RigidBodyPushPacket packet) {
        // Sends a rigid body push the client has computed, wrapped in RigidBodyPushPayload.
        ClientPlayNetworking.send(new RigidBodyPushPayload(packet));
    }

    public static void sendGelInput(GelInputPacket packet) {
        // Sends gel input from the client in a GelInputPayload. This is separate from the
        // GelPayload the server sends back, which initialize routes to deliver.
        ClientPlayNetworking.send(new GelInputPayload(packet));
    }

    public static void sendSaberToggle(SaberTogglePacket packet) {
        // Sends the saber toggle request. The resulting state comes back through the
        // SaberStatePayload handler registered in initialize.
        ClientPlayNetworking.send(new SaberTogglePayload(packet));
    }

    public static void sendPlayerCharacter(PlayerCharacterPacket packet) {
        // Sends the chosen player character. The server's answer comes back as
        // PlayerCharacterStatePayload, which delivers itself.
        ClientPlayNetworking.send(new PlayerCharacterPayload(packet));
    }

    public static void sendGunControl(LaserGunControlPacket packet) {
        // As with settings, the names differ here: a LaserGunControlPacket is wrapped in
        // GunControlPayload.
        ClientPlayNetworking.send(new GunControlPayload(packet));
    }

    /**
     * Private so the class is never instantiated, since every entry point is static.
     */
    private ClientPlatform() {
    }
}
