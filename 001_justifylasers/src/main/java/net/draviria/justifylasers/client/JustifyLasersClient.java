/*
 * initialize installs client lambdas into static hooks on packets, block entities and motion and
 * traversal classes. This lets shared code reach the local player, level and input, and it then
 * initializes settings and renderers. tick runs every client feature once per client tick in a
 * fixed order. When lasers are disabled, tick skips the laser controls and saber renderer and
 * still ticks the laser gun renderer. If portals are on, it also passes empty contact lists to the
 * scorch renderer and laser sound controller.
 */
package net.draviria.justifylasers.client;

import java.util.List;

import net.draviria.justifylasers.api.JustifyApi;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.client.chambers.ChamberMusic;
import net.draviria.justifylasers.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.render.AntlinePreview;
import net.draviria.justifylasers.client.render.CubeLensRenderer;
import net.draviria.justifylasers.client.render.DissolveRenderer;
import net.draviria.justifylasers.client.render.FizzlerRenderer;
import net.draviria.justifylasers.client.render.FunnelGpuRenderer;
import net.draviria.justifylasers.client.render.GelCoatingRenderer;
import net.draviria.justifylasers.client.render.GelRenderer;
import net.draviria.justifylasers.client.render.GpuModelRenderer;
import net.draviria.justifylasers.client.render.LaserDepthMerger;
import net.draviria.justifylasers.client.render.LaserGunRenderer;
import net.draviria.justifylasers.client.render.LaserRenderLayers;
import net.draviria.justifylasers.client.render.LaserSaberRenderer;
import net.draviria.justifylasers.client.render.LaserScopeRenderer;
import net.draviria.justifylasers.client.render.LaserScorchRenderer;
import net.draviria.justifylasers.client.render.LightBridgeEnhancedRenderer;
import net.draviria.justifylasers.client.render.LightBridgeGpuRenderer;
import net.draviria.justifylasers.client.render.MirrorRenderer;
import net.draviria.justifylasers.client.render.PortalCameraMotion;
import net.draviria.justifylasers.client.render.PortalEffects;
import net.draviria.justifylasers.client.render.PortalGunRenderer;
import net.draviria.justifylasers.client.render.PortalRenderer;
import net.draviria.justifylasers.client.render.TagGunRenderer;
import net.draviria.justifylasers.config.LaserConfig;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.funnel.FunnelMotion;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.gel.GelMotion;
import net.draviria.justifylasers.gel.GelNetwork;
import net.draviria.justifylasers.laser.LaserScorchMarks;
import net.draviria.justifylasers.mover.RailSubscriptions;
import net.draviria.justifylasers.network.AntlinePreviewPacket;
import net.draviria.justifylasers.network.ChamberMusicPacket;
import net.draviria.justifylasers.network.ChamberRunPacket;
import net.draviria.justifylasers.network.FaithLaunchPacket;
import net.draviria.justifylasers.network.FizzlerPacket;
import net.draviria.justifylasers.network.FunnelPacket;
import net.draviria.justifylasers.network.GelPacket;
import net.draviria.justifylasers.network.LightBridgePacket;
import net.draviria.justifylasers.network.PortalStatePacket;
import net.draviria.justifylasers.network.RailWatchPacket;
import net.draviria.justifylasers.physics.RigidBodyContact;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only bootstrap: wires packet receivers and client callbacks, initializes
 * the client renderers and ticks the client features.
 */
public final class JustifyLasersClient {
    public static void initialize() {
        PlayerCharacterClient.initialize();
        ChamberMusicPacket.receiver = ChamberMusic::receive;
        ChamberRunPacket.receiver = ChamberOnlinePlay::receive;
        // The level is read when each packet arrives, so the packet applies to whatever level is
        // loaded at that moment.
        RailWatchPacket.receiver = packet ->
                RailSubscriptions.receive(Minecraft.getInstance().level, packet);
        // Gel motion gets jump state through GelPlayerInput.sample, which ignores other players
        // and also sends the input packet.
        GelMotion.sampleInput = GelPlayerInput::sample;
        AntlinePreviewPacket.receiver = AntlinePreview::receive;
        ChamberDeviceBlockEntity.clientTicker = ChamberTimerSound::track;
        MoverBlockEntity.clientTicker = MoverSound::track;
        TurretFactoryBlockEntity.clientTicker = TurretFactorySound::track;
        RigidBodyContact.sender = ClientPlatform::sendRigidBodyPush;
        // Launches are applied to the local player only, since the packet carries no target.
        FaithLaunchPacket.receiver = p -> p.apply(Minecraft.getInstance().player);
        // The network state is updated before the renderer sees the same packet.
        GelPacket.receiver = p -> {
            GelNetwork.receive(Minecraft.getInstance().level, p);
            GelRenderer.receive(p);
        };
        GelRenderer.initialize();
        GelCoatingRenderer.initialize();
        // Rotates the move vector (x strafe, y forward) by the player's yaw into a horizontal
        // world direction. At yaw 0, forward 1 gives (0, 0, 1). At yaw 90°, forward 1 gives (-1,
        // 0, 0). Any other player gets zero.
        GelMotion.controls = player -> {
            Minecraft c = Minecraft.getInstance();
            if (c.player != player) return Vec3.ZERO;
            double yaw = Math.toRadians(player.getYRot());
            double forward = c.player.input.getMoveVector().y;
            double side = c.player.input.getMoveVector().x;
            return new Vec3(side * Math.cos(yaw) - forward * Math.sin(yaw),
                    0, forward * Math.cos(yaw) + side * Math.sin(yaw));
        };
        FizzlerPacket.receiver = packet -> {
            FizzlerNetwork.receive(Minecraft.getInstance().level, packet);
            DissolveRenderer.receive(packet);
        };
        DissolveRenderer.initialize();
        FizzlerRenderer.initialize();
        FunnelPacket.receiver = packet -> FunnelNetwork.receive(Minecraft.getInstance().level, packet);
        // Uses the same yaw rotation and adds a vertical axis where jump is +1 and shift is -1, so
        // pressing both cancels out. The result is scaled to 0.17, after normalizing when its
        // length exceeds 1. Forward alone gives 0.17. Forward plus jump has length √2, so it is
        // normalized first and still gives 0.17 overall.
        FunnelMotion.controls = player -> {
            Minecraft client = Minecraft.getInstance();
            if (player != client.player) return Vec3.ZERO;
            ClientInput input = client.player.input;
            double yaw = Math.toRadians(player.getYRot());
            double forward = input.getMoveVector().y;
            double side = input.getMoveVector().x;
            Vec3 control = new Vec3(side * Math.cos(yaw) - forward * Math.sin(yaw),
                    (input.keyPresses.jump() ? 1 : 0) - (input.keyPresses.shift() ? 1 : 0),
                    forward * Math.cos(yaw) + side * Math.sin(yaw));
            return control.lengthSqr() > 1 ? control.normalize().scale(0.17) : control.scale(0.17);
        };
        PortalStatePacket.receiver = packet ->
                PortalNetwork.receive(Minecraft.getInstance().level, packet);
        LightBridgePacket.receiver = packet ->
                LightBridgeNetwork.receive(Minecraft.getInstance().level, packet);
        // Portal transits go to the server, and an entity counts as locally controlled only if it
        // is the local player by identity. Predicted crossings come from the camera motion
        // tracker.
        PortalTraversal.sender = ClientPlatform::sendPortalTransit;
        PortalTraversal.locallyControlled = entity -> Minecraft.getInstance().player == entity;
        PortalTraversal.predictedCrossing = PortalCameraMotion::crossed;
        ClientSettings.initialize();
        GpuModelRenderer.initialize();
        LaserDepthMerger.initialize();
        LightBridgeGpuRenderer.initialize();
        LightBridgeEnhancedRenderer.initialize();
        FunnelGpuRenderer.initialize();
        LaserScopeRenderer.initialize();
        CubeLensRenderer.initialize();
        MirrorRenderer.initialize();
        PortalRenderer.initialize();
        IrisCompatibility.initialize();
        LaserRenderLayers.initialize();
        ClientPlatform.initialize();
    }

    /**
     * Shared features tick first, before any laser check, so gel, portal, sound and control
     * updates happen even with lasers disabled.
     */
    public static void tick(Minecraft client) {
        ChamberClient.tick(client);
        PlayerCharacterClient.tick(client);
        PhysxGpuOffer.tick(client);
        AntlinePreview.tick();
        GelRenderer.tick();
        DissolveRenderer.tick();
        PortalEffects.tick(client);
        PortalRenderer.unloadIfNeeded();
        PortalControls.tick(client);
        TagControls.tick(client);
        PortalSoundController.tick(client);
        FunnelSoundController.tick(client);
        GelSoundController.tick(client);
        RadioSoundController.tick(client);
        TurretChorusSound.tick(client);
        TurretVoiceSound.tick(client);
        ChamberTimerSound.tick(client);
        MoverSound.tick(client);
        TurretFactorySound.tick(client);
        ClientSettingsKey.tick(client);
        PortalGunRenderer.tick(client);
        TagGunRenderer.tick(client);
        ConfiguratorControls.tick(client);
        BridgeFootsteps.tick(client);
        // With lasers off, only the gun renderer still ticks. The scorch and laser sound
        // controllers get empty contact lists, and only when portals are on.
        if (!JustifyApi.lasers()) {
            if (JustifyApi.portals()) {
                LaserScorchRenderer.tick(client, List.of());
                LaserSoundController.tick(client, List.of());
            }
            LaserGunRenderer.tick(client);
            return;
        }
        MirrorControls.tick(client);
        SaberControls.tick(client);
        LaserGunControls.tick(client);
        LaserGunRenderer.tick(client);
        LaserSaberRenderer.tick(client);
        // Saber contacts are computed only when they have a consumer. That means scorch marks are
        // on, or both the client sound volume and the configured laser volume are above zero. The
        // same list feeds both the scorch renderer and the sound controller.
        List<LaserScorchMarks.WeaponContact> saberContacts =
                ClientSettings.get().scorchMarks
                        || (ClientSettings.get().soundVolume > 0
                        && LaserConfig.get().laserVolume > 0)
                        ? LaserSaberRenderer.contacts(client) : List.of();
        LaserScorchRenderer.tick(client, saberContacts);
        LaserSoundController.tick(client, saberContacts);
    }

    private JustifyLasersClient() {
    }
}
