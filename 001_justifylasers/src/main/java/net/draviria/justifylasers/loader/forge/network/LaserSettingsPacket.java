/*
 * Sends one button press or text setting from an open screen to the server: a container sync id, a
 * button id and a string argument of up to 8192 characters. apply runs the dispatch inside
 * TemporalBuilding.edit and returns its result. applySetting compares the player's open menu
 * against syncId and routes to the first matching screen handler type, so the order of the
 * branches decides which checks each handler gets.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.portal.TemporalBuilding;
import net.draviria.justifylasers.loader.forge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.FunnelScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.GelDispenserScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserModuleScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.LaserTurretScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.ModelEncoderScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.loader.forge.screen.VacuumTubeScreenHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public record LaserSettingsPacket(int syncId, int buttonId, String argument) {
    public static final ResourceLocation ID = JustifyLasers.id("emitter_setting");

    /**
     * Button-only form; the argument is the empty string.
     */
    public LaserSettingsPacket(int syncId, int buttonId) {
        this(syncId, buttonId, "");
    }

    public LaserSettingsPacket(FriendlyByteBuf buf) {
        // Caps the argument at 8 * 1024 characters, the same bound write uses.
        this(buf.readVarInt(), buf.readVarInt(), buf.readUtf(8 * 1024));
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(syncId);
        buf.writeVarInt(buttonId);
        buf.writeUtf(argument, 8 * 1024);
    }

    public boolean apply(Player player) {
        return TemporalBuilding.edit(player, () -> applySetting(player));
    }

    private boolean applySetting(Player player) {
        // Button -780 with an empty argument opens the portal server screen whenever the sync id
        // matches the open menu; it runs before the alive and spectator check below.
        if (buttonId == -780 && argument.isEmpty() && player.containerMenu.containerId == syncId) {
            return PortalServerScreenHandler.open(player);
        } else if (player.containerMenu instanceof PortalServerScreenHandler server && server.containerId == syncId) {
            return server.setting(player, buttonId, argument);
        } else if (!player.isAlive() || player.isSpectator() || player.containerMenu.containerId != syncId) {
            return false;
        } else if (player.containerMenu instanceof ModelEncoderScreenHandler encoder) {
            return encoder.receive(player, buttonId, argument);
        } else if (argument.length() > 256) {
            return false;
        } else if (player.containerMenu instanceof TurretFactoryScreenHandler factory) {
            return factory.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof VacuumTubeScreenHandler tube) {
            return tube.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof ChamberDecorScreenHandler decor) {
            return decor.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof MoverScreenHandler mover) {
            return mover.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof ChamberDeviceScreenHandler device) {
            return device.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof PortalGunSettingsScreenHandler gun) {
            return gun.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof FaithPlateScreenHandler faith) {
            return faith.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof FloorButtonScreenHandler button) {
            return button.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof ItemDropperScreenHandler dropper) {
            return dropper.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof GelDispenserScreenHandler gel) {
            return gel.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof FizzlerScreenHandler field) {
            return field.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof FunnelScreenHandler funnel) {
            return funnel.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof PortalPedestalScreenHandler pedestal) {
            return pedestal.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof PortalBridgeScreenHandler bridge) {
            return bridge.setting(player, buttonId, argument);
        } else if (player.containerMenu instanceof LaserModuleScreenHandler module) {
            return module.setting(player, buttonId, argument);
        } else if (player.isAlive() && !player.isSpectator() && player.containerMenu instanceof LaserTurretScreenHandler turret && turret.containerId == syncId) {
            // Button 6 toggles an excluded player; 19 and 20 edit the entity filter, with true
            // passed for 19; any other button is refused.
            return buttonId == 6 ? turret.toggleExcludedPlayer(player, argument) : (buttonId == 19 || buttonId == 20) && turret.editEntityFilter(player, argument, buttonId == 19);
        } else {
            // Emitter buttons: 22 sets the spectrum, 18 toggles an excluded player, 20 toggles an
            // entity type (unlike the turret's 20), and the rest go to clickMenuButton; if no
            // handler type matched, the result is false.
            return player.isAlive() && !player.isSpectator() && player.containerMenu instanceof LaserEmitterScreenHandler handler && handler.containerId == syncId
                    && (buttonId == 22 ? handler.setSpectrum(player, argument) : buttonId == 18 ? handler.toggleExcludedPlayer(player, argument) : buttonId == 20
                    ? handler.toggleEntityType(player, argument) : handler.clickMenuButton(player, buttonId));
        }
    }
}
