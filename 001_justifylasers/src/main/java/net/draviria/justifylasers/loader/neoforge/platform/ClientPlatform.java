package net.draviria.justifylasers.loader.neoforge.platform;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.api.ClientModules;
import net.draviria.justifylasers.loader.neoforge.client.JustifyLasersClient;
import net.draviria.justifylasers.loader.neoforge.client.SaberFencingClient;
import net.draviria.justifylasers.loader.neoforge.client.SaberTooltips;
import net.draviria.justifylasers.loader.neoforge.config.LaserConfig;
import net.draviria.justifylasers.loader.neoforge.industry.IndustryRecipe;
import net.draviria.justifylasers.loader.neoforge.network.ConfiguratorModePacket;
import net.draviria.justifylasers.loader.neoforge.network.ConfiguratorModePayload;
import net.draviria.justifylasers.loader.neoforge.network.GelInputPacket;
import net.draviria.justifylasers.loader.neoforge.network.GelInputPayload;
import net.draviria.justifylasers.loader.neoforge.network.GunControlPayload;
import net.draviria.justifylasers.loader.neoforge.network.LaserGunControlPacket;
import net.draviria.justifylasers.loader.neoforge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.neoforge.network.MirrorAimPacket;
import net.draviria.justifylasers.loader.neoforge.network.MirrorAimPayload;
import net.draviria.justifylasers.loader.neoforge.network.PlayerCharacterPacket;
import net.draviria.justifylasers.loader.neoforge.network.PlayerCharacterPayload;
import net.draviria.justifylasers.loader.neoforge.network.PortalControlPacket;
import net.draviria.justifylasers.loader.neoforge.network.PortalControlPayload;
import net.draviria.justifylasers.loader.neoforge.network.PortalTransitPacket;
import net.draviria.justifylasers.loader.neoforge.network.PortalTransitPayload;
import net.draviria.justifylasers.loader.neoforge.network.RigidBodyPushPacket;
import net.draviria.justifylasers.loader.neoforge.network.RigidBodyPushPayload;
import net.draviria.justifylasers.loader.neoforge.network.SaberStatePacket;
import net.draviria.justifylasers.loader.neoforge.network.SaberTogglePacket;
import net.draviria.justifylasers.loader.neoforge.network.SaberTogglePayload;
import net.draviria.justifylasers.loader.neoforge.network.SettingsPayload;
import net.draviria.justifylasers.loader.neoforge.network.TagControlPacket;
import net.draviria.justifylasers.loader.neoforge.network.TagControlPayload;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ClientPlatform {
    /**
     * Registers client listeners and the saber-state receiver. Call it once, because each call
     * adds another copy of every listener.
     */
    public static void initialize() {
        SaberStatePacket.receiver = SaberFencingClient::receive;
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> SaberTooltips.append(event.getItemStack(), event.getToolTip()));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            // On logout the server-provided config mode is reset and the recipe list is
            // synchronized to empty. Nothing from the server just left stays in effect for the
            // next world or server.
            LaserConfig.resetServerMode();
            IndustryRecipe.synchronize(List.of());
        });
        // Runs after each client tick completes, with the shared client instance.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> JustifyLasersClient.tick(Minecraft.getInstance()));
        ClientModules.initialize();
    }

    /**
     * Each sender wraps its packet in the matching payload and sends it from client to server
     * only. A new packet type needs its own payload class here.
     */
    public static void sendSettings(LaserSettingsPacket packet) {
        ClientPacketDistributor.sendToServer(new SettingsPayload(packet));
    }

    public static void sendConfiguratorMode(ConfiguratorModePacket packet) {
        ClientPacketDistributor.sendToServer(new ConfiguratorModePayload(packet));
    }

    public static void sendMirrorAim(MirrorAimPacket packet) {
        ClientPacketDistributor.sendToServer(new MirrorAimPayload(packet));
    }

    public static void sendTagControl(TagControlPacket packet) {
        ClientPacketDistributor.sendToServer(new TagControlPayload(packet));
    }

    public static void sendPortalControl(PortalControlPacket packet) {
        ClientPacketDistributor.sendToServer(new PortalControlPayload(packet));
    }

    public static void sendPortalTransit(PortalTransitPacket packet) {
        ClientPacketDistributor.sendToServer(new PortalTransitPayload(packet));
    }

    public static void sendRigidBodyPush(RigidBodyPushPacket packet) {
        ClientPacketDistributor.sendToServer(new RigidBodyPushPayload(packet));
    }

    public static void sendGelInput(GelInputPacket packet) {
        ClientPacketDistributor.sendToServer(new GelInputPayload(packet));
    }

    public static void sendSaberToggle(SaberTogglePacket packet) {
        ClientPacketDistributor.sendToServer(new SaberTogglePayload(packet));
    }

    public static void sendPlayerCharacter(PlayerCharacterPacket packet) {
        ClientPacketDistributor.sendToServer(new PlayerCharacterPayload(packet));
    }

    public static void sendGunControl(LaserGunControlPacket packet) {
        ClientPacketDistributor.sendToServer(new GunControlPayload(packet));
    }

    private ClientPlatform() {
    }
}
