/*
 * Connects the client to the shared game code by assigning client implementations to static hooks,
 * such as packet receivers, packet senders, input samplers and control vectors, then initializing
 * the renderers. The hooks take effect only once initialize has run. tick advances every client
 * system in a fixed order once per client tick. When lasers are disabled, the laser controls and
 * saber rendering are skipped. If portals are still enabled, scorch marks and laser sound are
 * ticked anyway with an empty contact list.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.api.JustifyApi;
import net.draviria.justifylasers.loader.neoforge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberMusic;
import net.draviria.justifylasers.loader.neoforge.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.render.AntlinePreview;
import net.draviria.justifylasers.loader.neoforge.client.render.CubeLensRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.DissolveRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.FizzlerRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.FunnelGpuRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.GelRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.GpuModelRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserDepthMerger;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserGunRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserRenderLayers;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserSaberRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserScopeRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LaserScorchRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LightBridgeEnhancedRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.LightBridgeGpuRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.MirrorRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalCameraMotion;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalEffects;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalGunRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.PortalRenderer;
import net.draviria.justifylasers.loader.neoforge.client.render.TagGunRenderer;
import net.draviria.justifylasers.loader.neoforge.config.LaserConfig;
import net.draviria.justifylasers.loader.neoforge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.GelMotion;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.laser.LaserScorchMarks;
import net.draviria.justifylasers.loader.neoforge.mover.RailSubscriptions;
import net.draviria.justifylasers.loader.neoforge.network.AntlinePreviewPacket;
import net.draviria.justifylasers.loader.neoforge.network.ChamberMusicPacket;
import net.draviria.justifylasers.loader.neoforge.network.ChamberRunPacket;
import net.draviria.justifylasers.loader.neoforge.network.FaithLaunchPacket;
import net.draviria.justifylasers.loader.neoforge.network.FizzlerPacket;
import net.draviria.justifylasers.loader.neoforge.network.FunnelPacket;
import net.draviria.justifylasers.loader.neoforge.network.GelPacket;
import net.draviria.justifylasers.loader.neoforge.network.LightBridgePacket;
import net.draviria.justifylasers.loader.neoforge.network.PortalStatePacket;
import net.draviria.justifylasers.loader.neoforge.network.RailWatchPacket;
import net.draviria.justifylasers.loader.neoforge.physics.RigidBodyContact;
import net.draviria.justifylasers.loader.neoforge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.neoforge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Client bootstrap: wires packet receivers and client hooks, and ticks the client systems. */
public final class JustifyLasersClient {
    public static void initialize() {
        PlayerCharacterClient.initialize();
        ChamberMusicPacket.receiver = ChamberMusic::receive;
        ChamberRunPacket.receiver = ChamberOnlinePlay::receive;
        // These receiver lambdas read Minecraft.getInstance() each time a packet arrives, so they
        // use the level or player current at that moment. That value is passed on as it is, even
        // when null.
        RailWatchPacket.receiver = p -> RailSubscriptions.receive(Minecraft.getInstance().level, p);
        GelMotion.sampleInput = GelPlayerInput::sample;
        AntlinePreviewPacket.receiver = AntlinePreview::receive;
        RigidBodyContact.sender = ClientPlatform::sendRigidBodyPush;
        FaithLaunchPacket.receiver = p -> p.apply(Minecraft.getInstance().player);
        // The shared gel network is updated before the renderer sees the same packet.
        GelPacket.receiver = p -> {
            GelNetwork.receive(Minecraft.getInstance().level, p);
            GelRenderer.receive(p);
        };
        GelRenderer.initialize();
        // Movement input rotated into world space by the player's yaw
        GelMotion.controls = e -> {
            Minecraft c = Minecraft.getInstance();
            // Only the local player gets input; any other entity receives a zero vector.
            if (c.player != e) return Vec3.ZERO;
            double y = Math.toRadians(e.getYRot());
            double forward = c.player.input.getMoveVector().y, side = c.player.input.getMoveVector().x;
            // At yaw 0, pressing forward (move y = 1) gives (0, 0, 1). At yaw 90 the same input
            // gives (-1, 0, 0). Sideways input adds the perpendicular part.
            return new Vec3(side * Math.cos(y) - forward * Math.sin(y), 0,
                    forward * Math.cos(y) + side * Math.sin(y));
        };
        FizzlerPacket.receiver = p -> {
            FizzlerNetwork.receive(Minecraft.getInstance().level, p);
            DissolveRenderer.receive(p);
        };
        DissolveRenderer.initialize();
        FizzlerRenderer.initialize();
        FunnelPacket.receiver = p -> FunnelNetwork.receive(Minecraft.getInstance().level, p);
        // Like gel controls, plus jump/sneak for vertical, capped at length 1 and scaled
        FunnelMotion.controls = e -> {
            Minecraft c = Minecraft.getInstance();
            if (e != c.player) return Vec3.ZERO;
            var input = c.player.input;
            double y = Math.toRadians(e.getYRot());
            double z = input.getMoveVector().y, x = input.getMoveVector().x;
            // Jump adds 1 and sneak subtracts 1, so holding both gives no vertical input.
            var v = new Vec3(x * Math.cos(y) - z * Math.sin(y),
                    (input.keyPresses.jump() ? 1 : 0) - (input.keyPresses.shift() ? 1 : 0),
                    z * Math.cos(y) + x * Math.sin(y));
            // Forward plus jump at yaw 0 gives (0, 1, 1), with squared length 2. It is normalized
            // to about (0, .71, .71) and scaled to about (0, .12, .12). A single key stays at
            // length 1 and becomes .17.
            return (v.lengthSqr() > 1 ? v.normalize() : v).scale(.17);
        };
        PortalStatePacket.receiver = p -> PortalNetwork.receive(Minecraft.getInstance().level, p);
        LightBridgePacket.receiver = p -> LightBridgeNetwork.receive(Minecraft.getInstance().level, p);
        PortalTraversal.sender = ClientPlatform::sendPortalTransit;
        // True only for the exact local player instance, so other entities are not treated as
        // locally controlled.
        PortalTraversal.locallyControlled = e -> Minecraft.getInstance().player == e;
        // Portal crossing prediction is answered by the camera motion code.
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
     * Chamber, player, gel, portal, sound and control systems tick on every client tick whether or
     * not lasers are enabled. Only the laser systems below depend on JustifyApi.lasers().
     */
    public static void tick(Minecraft c) {
        ChamberClient.tick(c);
        PlayerCharacterClient.tick(c);
        PhysxGpuOffer.tick(c);
        AntlinePreview.tick();
        GelRenderer.tick();
        DissolveRenderer.tick();
        PortalEffects.tick(c);
        PortalRenderer.unloadIfNeeded();
        PortalControls.tick(c);
        TagControls.tick(c);
        PortalSoundController.tick(c);
        FunnelSoundController.tick(c);
        GelSoundController.tick(c);
        RadioSoundController.tick(c);
        TurretChorusSound.tick(c);
        TurretVoiceSound.tick(c);
        ChamberTimerSound.tick(c);
        MoverSound.tick(c);
        TurretFactorySound.tick(c);
        ClientSettingsKey.tick(c);
        PortalGunRenderer.tick(c);
        TagGunRenderer.tick(c);
        ConfiguratorControls.tick(c);
        BridgeFootsteps.tick(c);
        // When lasers are disabled, the laser gun renderer is still ticked. Scorch and laser sound
        // tick with no contacts only when portals are enabled, and the saber and control systems
        // below are skipped.
        if (!JustifyApi.lasers()) {
            if (JustifyApi.portals()) {
                LaserScorchRenderer.tick(c, List.of());
                LaserSoundController.tick(c, List.of());
            }
            LaserGunRenderer.tick(c);
            return;
        }
        MirrorControls.tick(c);
        SaberControls.tick(c);
        LaserGunControls.tick(c);
        LaserGunRenderer.tick(c);
        LaserSaberRenderer.tick(c);
        // Saber contacts are only computed when scorch marks or laser sound need them
        List<LaserScorchMarks.WeaponContact> scorchContacts = ClientSettings.get().scorchMarks
                || (ClientSettings.get().soundVolume > 0 && LaserConfig.get().laserVolume > 0)
                ? LaserSaberRenderer.contacts(c) : List.of();
        LaserScorchRenderer.tick(c, scorchContacts);
        LaserSoundController.tick(c, scorchContacts);
    }

    private JustifyLasersClient() {
    }
}
