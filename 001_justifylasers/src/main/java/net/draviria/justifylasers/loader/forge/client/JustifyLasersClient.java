/*
 * Connects the mod's shared code to the client. initialize assigns packet receivers,
 * player-control callbacks and portal hooks into static fields of shared classes, then initializes
 * settings and the client renderers. tick runs every client subsystem once per client tick in a
 * fixed order. When JustifyApi reports lasers disabled, laser controls and saber rendering are
 * skipped, the laser gun renderer still ticks, and scorch marks and laser sounds tick with no
 * contacts only when portals are enabled.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.util.List;

import net.draviria.justifylasers.loader.forge.api.JustifyApi;
import net.draviria.justifylasers.loader.forge.bridge.LightBridgeNetwork;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberMusic;
import net.draviria.justifylasers.loader.forge.client.chambers.ChamberOnlinePlay;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.render.AntlinePreview;
import net.draviria.justifylasers.loader.forge.client.render.CubeLensRenderer;
import net.draviria.justifylasers.loader.forge.client.render.DissolveRenderer;
import net.draviria.justifylasers.loader.forge.client.render.FizzlerRenderer;
import net.draviria.justifylasers.loader.forge.client.render.FunnelGpuRenderer;
import net.draviria.justifylasers.loader.forge.client.render.GelRenderer;
import net.draviria.justifylasers.loader.forge.client.render.GpuModelRenderer;
import net.draviria.justifylasers.loader.forge.client.render.LaserDepthMerger;
import net.draviria.justifylasers.loader.forge.client.render.LaserGunRenderer;
import net.draviria.justifylasers.loader.forge.client.render.LaserRenderLayers;
import net.draviria.justifylasers.loader.forge.client.render.LaserSaberRenderer;
import net.draviria.justifylasers.loader.forge.client.render.LaserScopeRenderer;
import net.draviria.justifylasers.loader.forge.client.render.LaserScorchRenderer;
import net.draviria.justifylasers.loader.forge.client.render.LightBridgeEnhancedRenderer;
import net.draviria.justifylasers.loader.forge.client.render.LightBridgeGpuRenderer;
import net.draviria.justifylasers.loader.forge.client.render.MirrorRenderer;
import net.draviria.justifylasers.loader.forge.client.render.PortalCameraMotion;
import net.draviria.justifylasers.loader.forge.client.render.PortalEffects;
import net.draviria.justifylasers.loader.forge.client.render.PortalGunRenderer;
import net.draviria.justifylasers.loader.forge.client.render.PortalRenderer;
import net.draviria.justifylasers.loader.forge.client.render.TagGunRenderer;
import net.draviria.justifylasers.loader.forge.config.LaserConfig;
import net.draviria.justifylasers.loader.forge.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.loader.forge.funnel.FunnelMotion;
import net.draviria.justifylasers.loader.forge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.forge.gel.GelMotion;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.laser.LaserScorchMarks;
import net.draviria.justifylasers.loader.forge.mover.RailSubscriptions;
import net.draviria.justifylasers.loader.forge.network.AntlinePreviewPacket;
import net.draviria.justifylasers.loader.forge.network.ChamberMusicPacket;
import net.draviria.justifylasers.loader.forge.network.ChamberRunPacket;
import net.draviria.justifylasers.loader.forge.network.FaithLaunchPacket;
import net.draviria.justifylasers.loader.forge.network.FunnelPacket;
import net.draviria.justifylasers.loader.forge.network.GelPacket;
import net.draviria.justifylasers.loader.forge.network.LightBridgePacket;
import net.draviria.justifylasers.loader.forge.network.PortalStatePacket;
import net.draviria.justifylasers.loader.forge.network.RailWatchPacket;
import net.draviria.justifylasers.loader.forge.physics.RigidBodyContact;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class JustifyLasersClient {

    /**
     * Installs the client hooks. The shared classes read these static fields, so their client
     * behaviour exists only after this has run.
     */
    public static void initialize() {
        ChamberMusicPacket.receiver = ChamberMusic::receive;
        ChamberRunPacket.receiver = ChamberOnlinePlay::receive;
        // Receivers look up Minecraft.getInstance().level when each packet arrives rather than
        // capturing it here, because the level object changes between worlds.
        RailWatchPacket.receiver = p ->
                RailSubscriptions.receive(net.minecraft.client.Minecraft.getInstance().level, p);
        GelMotion.sampleInput = GelPlayerInput::sample;
        AntlinePreviewPacket.receiver = AntlinePreview::receive;
        RigidBodyContact.sender = ClientPlatform::sendRigidBodyPush;
        // Applies the launch to the local player as it is at receipt time.
        FaithLaunchPacket.receiver =
                p -> p.apply(net.minecraft.client.Minecraft.getInstance().player);
        // Gel state is merged into GelNetwork before GelRenderer sees the same packet.
        GelPacket.receiver = p -> {
            GelNetwork.receive(net.minecraft.client.Minecraft.getInstance().level, p);
            GelRenderer.receive(p);
        };
        GelRenderer.initialize();
        // Turns forward and strafe impulses into a world-space horizontal vector by rotating them
        // with the player's yaw. With yaw 0 and forward 1 this gives (0, 0, 1). With yaw 90
        // degrees it gives (-1, 0, 0).
        GelMotion.controls = player -> {
            var client = net.minecraft.client.Minecraft.getInstance();
            if (client.player != player) {
                return Vec3.ZERO; // remote players get no control input
            }
            double yaw = Math.toRadians(player.getYRot());
            double forward = client.player.input.forwardImpulse;
            double side = client.player.input.leftImpulse;
            return new Vec3(
                    side * Math.cos(yaw) - forward * Math.sin(yaw), 0,
                    forward * Math.cos(yaw) + side * Math.sin(yaw));
        };
        // Fizzler state updates the network first, then the dissolve renderer.
        net.draviria.justifylasers.loader.forge.network.FizzlerPacket.receiver = p -> {
            FizzlerNetwork.receive(net.minecraft.client.Minecraft.getInstance().level, p);
            DissolveRenderer.receive(p);
        };
        DissolveRenderer.initialize();
        FizzlerRenderer.initialize();
        FunnelPacket.receiver = p ->
                FunnelNetwork.receive(net.minecraft.client.Minecraft.getInstance().level, p);
        // Like the gel controls, but adds a vertical axis from jump and sneak and scales the
        // result to a speed of 0.17.
        FunnelMotion.controls = player -> {
            var client = net.minecraft.client.Minecraft.getInstance();
            if (player != client.player) {
                return Vec3.ZERO;
            }
            var input = client.player.input;
            double yaw = Math.toRadians(player.getYRot());
            double forward = input.forwardImpulse;
            double side = input.leftImpulse;
            // Jump rises, crouch descends.
            var control = new Vec3(
                    side * Math.cos(yaw) - forward * Math.sin(yaw),
                    (input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0),
                    forward * Math.cos(yaw) + side * Math.sin(yaw));
            // Normalizing only when the length exceeds 1 keeps combined inputs from moving faster.
            // Forward plus jump is (0, 1, 1), which has length about 1.41, so it becomes about
            // 0.12 per axis instead of 0.17.
            return control.lengthSqr() > 1 ? control.normalize().scale(0.17) : control.scale(0.17);
        };
        PortalStatePacket.receiver = p ->
                PortalNetwork.receive(net.minecraft.client.Minecraft.getInstance().level, p);
        LightBridgePacket.receiver = p ->
                LightBridgeNetwork.receive(net.minecraft.client.Minecraft.getInstance().level, p);
        PortalTraversal.sender = ClientPlatform::sendPortalTransit;
        // Identity check, so only the entity that is the local player counts as controlled here.
        PortalTraversal.locallyControlled = entity -> net.minecraft.client.Minecraft.getInstance().player == entity;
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
     * Runs once per client tick. Subsystems that do not depend on lasers run first, then the
     * laser-only part.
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
        // With lasers disabled, laser and saber controls and saber rendering are skipped. If
        // portals are enabled, scorch marks and laser sounds still tick, with an empty contact
        // list.
        if (!JustifyApi.lasers()) {
            if (JustifyApi.portals()) {
                LaserScorchRenderer.tick(client, List.of());
                LaserSoundController.tick(client, List.of());
            }
            // Without lasers, the gun renderer still ticks.
            LaserGunRenderer.tick(client);
            return;
        }
        MirrorControls.tick(client);
        SaberControls.tick(client);
        LaserGunControls.tick(client);
        LaserGunRenderer.tick(client);
        LaserSaberRenderer.tick(client);
        // Saber contacts are only gathered when scorch marks or laser sounds need them.
        List<LaserScorchMarks.WeaponContact> saberContacts =
                !ClientSettings.get().scorchMarks
                        && (!(ClientSettings.get().soundVolume > 0.0D) || !(LaserConfig.get().laserVolume > 0.0D))
                ? List.of() : LaserSaberRenderer.contacts(client);
        // The same list feeds both the scorch renderer and the sound controller, so contacts are
        // computed at most once per tick.
        LaserScorchRenderer.tick(client, saberContacts);
        LaserSoundController.tick(client, saberContacts);
    }

    /**
     * Private constructor: the class only holds static entry points.
     */
    private JustifyLasersClient() {
    }
}
