/*
 * Routes a menu button press, with an optional text argument, to the server-side screen handler
 * the player has open, matched by sync id. applySetting runs inside TemporalBuilding.edit and
 * reports whether a handler accepted the request. Handlers are tried by instanceof in a fixed
 * order, and the first match decides. Portal server routes skip the liveness check and the
 * 256-character limit; the model encoder skips only the limit. A request that matches no open menu
 * returns false.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.portal.TemporalBuilding;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDecorScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ChamberDeviceScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FaithPlateScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FizzlerScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FloorButtonScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.FunnelScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.GelDispenserScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ItemDropperScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserEmitterScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserModuleScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.LaserTurretScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.ModelEncoderScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.MoverScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalBridgeScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalGunSettingsScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalPedestalScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.PortalServerScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.TurretFactoryScreenHandler;
import net.draviria.justifylasers.loader.neoforge.screen.VacuumTubeScreenHandler;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public record LaserSettingsPacket(int syncId, int buttonId, String argument) {
    public static final Identifier ID = JustifyLasers.id("emitter_setting");

    /**
     * Button-only form with an empty argument.
     */
    public LaserSettingsPacket(int syncId, int buttonId) { this(syncId, buttonId, ""); }
    /**
     * readUtf and writeUtf both refuse arguments longer than 8192 characters.
     */
    public LaserSettingsPacket(FriendlyByteBuf buf) { this(buf.readVarInt(), buf.readVarInt(), buf.readUtf(8192)); }
    public void write(FriendlyByteBuf buf) { buf.writeVarInt(syncId); buf.writeVarInt(buttonId); buf.writeUtf(argument, 8192); }

    public boolean apply(Player player) {
        return TemporalBuilding.edit(player, () -> applySetting(player));
    }

    private boolean applySetting(Player player) {
        // Button -780 with no argument opens the portal server screen, provided the open menu
        // carries the packet's sync id.
        if (buttonId == -780 && argument.isEmpty() && player.containerMenu.containerId == syncId)
            return PortalServerScreenHandler.open(player);
        // An open portal server menu with a matching id takes every button and the full-length
        // argument.
        if (player.containerMenu instanceof PortalServerScreenHandler server && server.containerId == syncId)
            return server.setting(player, buttonId, argument);
        // The player must be alive, not spectating and still on the menu the packet names, so a
        // packet for a closed menu returns false.
        if (!player.isAlive() || player.isSpectator() || player.containerMenu.containerId != syncId) return false;
        if (player.containerMenu instanceof ModelEncoderScreenHandler encoder) return encoder.receive(player, buttonId, argument);
        // Every handler below receives at most 256 characters; a longer argument returns false
        // without reaching them.
        if (argument.length() > 256) return false;
        // When a menu matches more than one test, the earliest line wins, so reordering these
        // lines changes routing.
        if (player.containerMenu instanceof TurretFactoryScreenHandler factory) return factory.setting(player, buttonId, argument);
        if (player.containerMenu instanceof VacuumTubeScreenHandler tube) return tube.setting(player, buttonId, argument);
        if (player.containerMenu instanceof ChamberDecorScreenHandler decor) return decor.setting(player, buttonId, argument);
        if (player.containerMenu instanceof MoverScreenHandler mover) return mover.setting(player, buttonId, argument);
        if (player.containerMenu instanceof ChamberDeviceScreenHandler device) return device.setting(player, buttonId, argument);
        if (player.containerMenu instanceof PortalGunSettingsScreenHandler gun) return gun.setting(player, buttonId, argument);
        if (player.containerMenu instanceof FaithPlateScreenHandler faith) return faith.setting(player, buttonId, argument);
        if (player.containerMenu instanceof FloorButtonScreenHandler button) return button.setting(player, buttonId, argument);
        if (player.containerMenu instanceof ItemDropperScreenHandler dropper) return dropper.setting(player, buttonId, argument);
        if (player.containerMenu instanceof GelDispenserScreenHandler gel) return gel.setting(player, buttonId, argument);
        if (player.containerMenu instanceof FizzlerScreenHandler field) return field.setting(player, buttonId, argument);
        if (player.containerMenu instanceof FunnelScreenHandler funnel) return funnel.setting(player, buttonId, argument);
        if (player.containerMenu instanceof PortalPedestalScreenHandler pedestal) return pedestal.setting(player, buttonId, argument);
        if (player.containerMenu instanceof PortalBridgeScreenHandler bridge) return bridge.setting(player, buttonId, argument);
        if (player.containerMenu instanceof LaserModuleScreenHandler module) return module.setting(player, buttonId, argument);
        // Turret menus accept button 6, which toggles the player named by the argument, and
        // buttons 19 and 20, which edit the entity filter with true for 19. Any other button
        // returns false.
        if (player.isAlive() && !player.isSpectator() && player.containerMenu instanceof LaserTurretScreenHandler turret
                && turret.containerId == syncId)
            return buttonId == 6 ? turret.toggleExcludedPlayer(player, argument)
                   : (buttonId == 19 || buttonId == 20) && turret.editEntityFilter(player, argument, buttonId == 19);
        // Emitter menus use the argument only for 22 (spectrum), 18 (excluded player) and 20
        // (entity type). Every other id becomes a plain clickMenuButton.
        return player.isAlive() && !player.isSpectator() && player.containerMenu instanceof LaserEmitterScreenHandler handler
                && handler.containerId == syncId
                && (buttonId == 22 ? handler.setSpectrum(player, argument)
                   : buttonId == 18 ? handler.toggleExcludedPlayer(player, argument)
                   : buttonId == 20 ? handler.toggleEntityType(player, argument)
                   : handler.clickMenuButton(player, buttonId));
    }
}
